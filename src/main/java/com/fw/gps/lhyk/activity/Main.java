/*
 * Hosts the app's four main tabs (home, device list, live monitoring and messages), each an
 * activity started by the TabHost. onCreate builds the tabs, marks the user as logged in, asks for
 * location and storage permissions and checks for an app update. While the screen is resumed, a
 * broadcast receiver listens for the com.fw.gps.device action and switches back to the first tab.
 * onPause unregisters that receiver, so the register and unregister calls must stay paired. The
 * back key opens an exit dialog instead of leaving.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseTabActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.AppUpdater;
import com.fw.gps.util.SoundPlayer;

public class Main extends BaseTabActivity {
    private TabHost tabHost;

    /**
     * Registered in onResume and unregistered in onPause; a com.fw.gps.device broadcast brings the
     * home tab, index 0, to the front.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fw.gps.device")) {
                tabHost.setCurrentTab(0);
            }
        }

    };

    private int permissionRequestCode = 1;

    private void checkPermissions() {
        // If either permission is missing, both are requested together.
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED ||
               checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

           // Both permissions are asked for together when either one is missing. onCreate does not
           // wait for the answer and carries on at once.
           requestPermissions(new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
        }

    }

    protected void showExitDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.dialog_message_exit);
        b.setTitle(R.string.button_exit);
        b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming ends the whole process directly, without finishing the tab activities
                // one by one.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        b.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }
        // Returns true for every key code, so this activity reports all key presses as handled,
        // not only back.
        return true;
    }

    /**
     * @category 活动周期
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Every tab uses the same main_tab indicator layout, filled with its own text and selector
        // drawable. The order the tabs are added sets their index, so Home must stay first for the
        // receiver's setCurrentTab(0).
        tabHost = getTabHost();

        View view = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        textView.setText(R.string.string_tab_common);
        imageView.setImageResource(R.drawable.tab_home_selector);
        Intent intent = new Intent().setClass(this, Home.class);
        tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(view).setContent(intent));

        view = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        textView = (TextView) view.findViewById(R.id.textview);
        imageView = (ImageView) view.findViewById(R.id.imageview);
        textView.setText(R.string.string_tab_device);
        imageView.setImageResource(R.drawable.tab_list_selector);
        intent = new Intent().setClass(this, DeviceList.class);
        tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(view).setContent(intent));

        view = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        textView = (TextView) view.findViewById(R.id.textview);
        imageView = (ImageView) view.findViewById(R.id.imageview);
        textView.setText(R.string.string_tab_monitor);
        imageView.setImageResource(R.drawable.tab_monitoring_selector);
        intent = new Intent();

        // Map type 1 selects DeviceTrackingG for the monitoring tab, and any other value selects
        // DeviceTracking. The choice is made once, when the tab is created.
        if (AppSettings.getInstance(this).getMapType() == 1) {
            intent.setClass(this, DeviceTrackingG.class);
        } else {
            intent.setClass(this, DeviceTracking.class);
        }
        tabHost.addTab(tabHost.newTabSpec("tab_monitoring").setIndicator(view).setContent(intent));

        view = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        textView = (TextView) view.findViewById(R.id.textview);
        imageView = (ImageView) view.findViewById(R.id.imageview);
        textView.setText(R.string.string_tab_message);
        imageView.setImageResource(R.drawable.tab_message_selector);
        intent = new Intent().setClass(this, Message.class);
        tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(view).setContent(intent));

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });

        // Sets the login flag in settings as soon as this screen is created.
        AppSettings.getInstance(this).setLogin(true);

        checkPermissions();
        AppUpdater updater = new AppUpdater(this);
        // The update check is keyed by the stored user name.
        updater.checkUpdate(AppSettings.getInstance(this).getUserName());


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(deviceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fw.gps.device");
        // From Android O on, the overload that takes a flag is used to register the receiver as
        // exported; older versions use the plain call.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            registerReceiver(deviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(deviceReceiver, filter);
        }

        // The sound player is initialised again on every resume.
        SoundPlayer.getInstance(this).init();
    }
}
