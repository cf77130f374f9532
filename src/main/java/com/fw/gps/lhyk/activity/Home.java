/*
 * Runs the main screen for a selected tracked device: a grid of menu buttons split over one or two
 * swipeable pages, a status line and a warning bar. onCreate inflates both pages, marks the
 * session as logged in and sends ValidAppLogin. Each onResume reloads device-dependent state when
 * the selected device has changed, rebuilds the menu and starts a thread that asks for
 * GetDeviceStatus every ten seconds. Server replies reach onResponse by request id: 0 updates
 * status text, warnings and the shop link, 200 may wipe the saved login, and 201 may show a
 * payment dialog. The GetDeviceDetail reply has its own listener; it sets the serial and pay link,
 * rebuilds the menu and then asks for the hire type. buildMenu reads deviceModel, paypalUrl and
 * mallUrl, so it is called again after any of them changes.
 */
package com.fw.gps.lhyk.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.login.LoginManager;
import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.AppUpdater;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import r1.AccountStore;
import model.DeviceInfo2;
import s1.MenuItem;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends BaseActivity implements
        ResponseListener, OnGestureListener {

    /**
     * Receives the touches passed on by onTouchEvent and reports them to this activity's
     * OnGestureListener methods, of which only onFling changes the view.
     */
    private GestureDetector gestureDetector;
    /**
     * Always holds page1 after a menu build, and page2 as its second child only when the menu has
     * more than twelve cells.
     */
    private ViewFlipper flipper;
    /**
     * Polling thread started anew in every onResume and interrupted in onPause; it stays null
     * until the first resume.
     */
    private Thread refreshThread = null;
    /**
     * Shows the selected device name, then name plus status label once a status reply with state 0
     * arrives.
     */
    TextView statusText;
    /**
     * Hidden at start and after any status reply with empty warning text; tapping it opens
     * DeviceMessage.
     */
    LinearLayout warnLayout;
    TextView warnText;
    /**
     * Raw list of MenuItem objects, cleared and refilled by each buildMenu call; after a build its
     * size is a multiple of three.
     */
    private List menuItems;
    /**
     * Set from the detail reply only when isPay is 1, and reset to null on each device change; the
     * pay menu item exists only while it is non-empty.
     */
    private String paypalUrl;
    private String serialNumber;
    /**
     * Only assigned, from the "mallUrl" key of a status reply, never reset here, so a link from an
     * earlier reply stays until a later reply replaces it.
     */
    private String mallUrl;

    /**
     * Set true on each resume; the next successful status reply rebuilds the menu once, picking up
     * mallUrl, and clears it so later polls do not rebuild again.
     */
    boolean firstResume = true;
    /**
     * Starts at 0 and is compared with the selected device in onResume; any difference, including
     * the first resume with a nonzero device, reloads model, pay link, details and menu.
     */
    int lastDeviceId;
    /**
     * Taken from the cached device array for login type 0, otherwise from AppSettings; buildMenu
     * uses it to choose the model-specific items.
     */
    private int deviceModel;

    /**
     * Both pages are inflated once in onCreate and reused by every buildMenu call, which empties
     * their tables first.
     */
    LinearLayout page1;
    LinearLayout page2;

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare the code it gets
     * back.
     */
    private int permissionRequestCode = 1;


    /**
     * Appends one cell; the order of calls is the grid order, filled left to right and three cells
     * per row.
     */
    private void addMenuItem(int imageId, int textId, OnClickListener c) {
        MenuItem item = new MenuItem();
        item.imageRes = imageId;
        item.textRes = textId;
        item.listener = c;
        menuItems.add(item);
    }

    /**
     * Sends the stored server path as "URL" to a fixed endpoint with request id 200; onResponse
     * reads the reply as a bare integer, and 0 makes it wipe the saved login and return to Login.
     */
    private void validateAppLogin() {
        WebServiceClient client = new WebServiceClient(Home.this,
                "http://api2.tracker-service.example/AppService.asmx", 200, false, "ValidAppLogin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        String url = AppSettings.getInstance(Home.this).getServerPath();
        params.put("URL", url);
        client.addListener(Home.this);
        client.requestWithCallback(params);
    }

    /**
     * Asks for the selected device's hire type with request id 201; onResponse shows a blocking
     * dialog when hireType2 is above zero.
     */
    private void requestHireType() {
        WebServiceClient client = new WebServiceClient(Home.this,
                201, false, "GetDeviceHireType");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppSettings.getInstance(Home.this)
                .getSelectedDevice());
        client.addListener(Home.this);
        client.requestWithCallback(params);
    }

    /**
     * Multiplies by screen density and adds 0.5 before the int cast truncates, which rounds
     * positive values to the nearest pixel; for example 70dp at density 2.625 gives 183.75 + 0.5 =
     * 184.25, so 184 px.
     */
    public static int dpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * Builds a request with its own anonymous listener instead of the activity, so this reply
     * never reaches the activity's onResponse even though it also carries id 0.
     */
    private void loadDeviceDetail() {
        WebServiceClient c = new WebServiceClient(Home.this, 0, false, "GetDeviceDetail");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppSettings.getInstance(Home.this).getSelectedDevice());
        params.put("TimeZones", AppSettings.getInstance(Home.this).getTimeZone());
        c.addListener(new ResponseListener() {

            @Override
            public void onResponse(String url, int id, String response) {
                try {
                    // A reply without "state" throws JSONException here, so neither the pay link
                    // nor the hire-type request is handled for that reply.
                    JSONObject obj = new JSONObject(response);
                    int iState = obj.getInt("state");
                    // Checks the id the client reports; this client was built with id 0.
                    if (id == 0) {
                        // this device's serial for the hire-type dialog's pay link
                        serialNumber = obj.optString("sn");
                        if (iState == 0) {
                            // The has() check avoids an exception when "isPay" is absent; an
                            // absent key or any value other than 1 clears the link.
                            if (obj.has("isPay") && obj.getInt("isPay") == 1) {
                                paypalUrl = "https://www.tracker-portal.example/paypal.aspx?id="
                                        + obj.getString("sn");
                            } else {
                                paypalUrl = null;
                            }
                            // Rebuilds so the pay item appears or disappears to match the new
                            // link.
                            buildMenu();
                        }
                        // Runs for any state value once the reply has parsed, so the hire-type
                        // check follows every readable detail reply.
                        requestHireType();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        c.requestWithCallback(params);

    }

    /**
     * Rebuilds the whole grid from scratch: clears the list and the flipper, re-adds page1, adds
     * items in a fixed order with conditional ones, pads to full rows, then lays cells 0 to 11 on
     * page1 and the rest on page2.
     */
    private void buildMenu() {
        menuItems.clear();
        // page1 and page2 are reused Views, and a View that still has a parent cannot be added
        // again (addView throws IllegalStateException), so the flipper must be emptied before
        // re-adding them.
        flipper.removeAllViews();

        flipper.addView(page1);
        addMenuItem(R.drawable.home_location, R.string.str_home_tracking,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent trackingIntent = new Intent();
                        // Map type 1 opens DeviceTrackingG; any other value opens DeviceTracking.
                        if (AppSettings.getInstance(Home.this)
                                .getMapType() == 1) {
                            trackingIntent.setClass(Home.this, DeviceTrackingG.class);
                        } else {
                            trackingIntent.setClass(Home.this, DeviceTracking.class);
                        }
                        Home.this.startActivity(trackingIntent);
                    }

                });
        addMenuItem(R.drawable.home_history, R.string.str_home_track_query,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent historyIntent = new Intent();
                        historyIntent.setClass(Home.this,
                                DeviceHistory.class);
                        Home.this.startActivity(historyIntent);
                    }

                });
        addMenuItem(R.drawable.home_alarm_set, R.string.str_home_set,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent zoneIntent = new Intent();
                        zoneIntent.setClass(Home.this,
                                DeviceZone.class);
                        Home.this.startActivity(zoneIntent);
                    }
                });

        addMenuItem(R.drawable.home_setting, R.string.str_home_my,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent setting = new Intent();
                        setting.setClass(Home.this, Setting.class);
                        Home.this.startActivity(setting);
                    }

                });


        addMenuItem(R.drawable.home_info, R.string.str_home_device_info,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent deviceInfoIntent = new Intent();
                        deviceInfoIntent.setClass(Home.this,
                                DeviceInfo.class);
                        Home.this.startActivity(deviceInfoIntent);
                    }

                });
        addMenuItem(R.drawable.home_message, R.string.str_home_message,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent messageIntent = new Intent();
                        messageIntent.setClass(Home.this,
                                DeviceMessage.class);
                        Home.this.startActivity(messageIntent);
                    }

                });

        // Only model 93 gets the instrument item.
        if (deviceModel == 93) {

            addMenuItem(R.drawable.home_instrument,
                    R.string.str_home_car_instrument, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent carInstrumentIntent = new Intent();
                            carInstrumentIntent.setClass(Home.this,
                                    InstrumentDisplay.class);
                            Home.this.startActivity(carInstrumentIntent);
                        }

                    });

        }

        // indexOf matches any language code containing "zh"; with such a language and map type
        // other than 1, the navigation item is added here and the offline-map item at the end.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.indexOf("zh") > -1
                && AppSettings.getInstance(Home.this).getMapType() != 1) {
            addMenuItem(R.drawable.home_startnav,
                    R.string.str_home_start_navigation, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent nav = new Intent();
                            nav.setClass(Home.this, Navigation.class);
                            Home.this.startActivity(nav);
                        }
                    });
        }

        // A user id of 0 leaves out the user-info item.
        if (AppSettings.getInstance(Home.this).getUserId() != 0) {
            addMenuItem(R.drawable.home_userinfo, R.string.str_home_userinfo,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent userinfo = new Intent();
                            userinfo.setClass(Home.this, UserInfo.class);
                            Home.this.startActivity(userinfo);
                        }
                    });

        }

        addMenuItem(R.drawable.home_alarmset, R.string.str_home_alert_setting,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent alarmSetIntent = new Intent();
                        alarmSetIntent.setClass(Home.this, AlarmSet.class);
                        Home.this.startActivity(alarmSetIntent);
                    }

                });

        if (paypalUrl != null && paypalUrl.length() > 0) {
            // The click handler reads paypalUrl when tapped, not when the menu is built.
            addMenuItem(R.drawable.home_paypal, R.string.str_paynow,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent paypal = new Intent();
                            paypal.setAction(android.content.Intent.ACTION_VIEW);
                            Uri paypalUri = Uri
                                    .parse(paypalUrl);
                            paypal.setData(paypalUri);
                            Home.this.startActivity(paypal);
                        }
                    });
        }

        // Model 303 is left out of this list but is in the Frag list below, so it gets Frag
        // without Seekpets.
        if (deviceModel == 300 || deviceModel == 301
                || deviceModel == 302 || deviceModel == 304 || deviceModel == 305) {
            //devices that support Seekpets
            addMenuItem(R.mipmap.btn_sp,
                    R.string.str_home_seekpets, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent spIntent = new Intent();
                            spIntent.setClass(Home.this,
                                    Seekpets.class);
                            Home.this.startActivity(spIntent);

                        }

                    });
        }
        if (deviceModel == 300 || deviceModel == 301
                || deviceModel == 302 || deviceModel == 303 || deviceModel == 304 || deviceModel == 305) {
            //devices that support frag
            addMenuItem(R.mipmap.btn_frag,
                    R.string.str_home_frag, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent fragIntent = new Intent();
                            fragIntent.setClass(Home.this,
                                    Frag.class);
                            Home.this.startActivity(fragIntent);

                        }

                    });
        }
        // The first build in onResume may run before any status reply, so the shop item usually
        // appears after the rebuild triggered by firstResume.
        if (mallUrl != null && mallUrl.length() > 0) {
            addMenuItem(R.drawable.tabbar_icon_archives,
                    R.string.str_home_shop,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent mall = new Intent();
                            mall.setAction(android.content.Intent.ACTION_VIEW);
                            Uri mallUri = Uri
                                    .parse(mallUrl);
                            mall.setData(mallUri);
                            Home.this.startActivity(mall);
                        }
                    });
        }

        addMenuItem(R.mipmap.home_faq, R.string.str_home_faq,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The FAQ address is built at tap time from the selected model and current
                        // language, then opened in the Web activity with the address and title as
                        // extras.
                        String url = "https://www.tracker-portal.example/appfaq/appindex.html?model="
                                + AppSettings.getInstance(Home.this)
                                .getSelectedDeviceModel()
                                + "&language="
                                + getResources().getConfiguration().locale
                                .getLanguage();
                        Intent faqIntent = new Intent();
                        faqIntent.putExtra("url", url);
                        faqIntent.putExtra("title", getResources().getString(R.string.str_home_faq));
                        faqIntent.setClass(Home.this, Web.class);
                        Home.this.startActivity(faqIntent);
                    }
                });


        addMenuItem(R.drawable.home_exit, R.string.str_exit,
                new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        builder.setMessage(R.string.str_exit_account_confirmation);
                        builder.setTitle(R.string.str_member);
                        builder.setPositiveButton(R.string.str_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        WebServiceClient c = new WebServiceClient(
                                                Home.this, 0, false,
                                                "ExitAndroid");
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        // Login type 0 identifies the session by user id; any
                                        // other type uses the selected device id.
                                        if (AppSettings.getInstance(Home.this)
                                                .getLoginType() == 0) {
                                            params.put("ID", AppSettings
                                                    .getInstance(Home.this)
                                                    .getUserId());
                                        } else {
                                            params.put("ID", AppSettings
                                                    .getInstance(Home.this)
                                                    .getSelectedDevice());
                                        }
                                        params.put("TypeID", AppSettings
                                                .getInstance(Home.this)
                                                .getLoginType());
                                        params.put("ChannelType", AppSettings
                                                .getInstance(Home.this)
                                                .getPushType());
                                        c.addListener(new ResponseListener() {

                                            @Override
                                            public void onResponse(
                                                    String url, int id, String resp) {
                                                // The reply body is ignored; only its arrival
                                                // triggers logout.
                                                logout();

                                            }

                                        });
                                        c.requestWithCallback(params);

                                    }
                                });
                        builder.setNegativeButton(R.string.str_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();

                    }
                });
        // Same condition as the navigation item, but this cell comes after Exit.
        if (lang.indexOf("zh") > -1
                && AppSettings.getInstance(Home.this).getMapType() != 1) {
            addMenuItem(R.drawable.archives,
                    R.string.str_home_offlinemap,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent offlineMap = new Intent();
                            offlineMap.setClass(Home.this, OfflineMap.class);
                            Home.this.startActivity(offlineMap);

                        }

                    });
        }
        // pad the grid with empty cells so every row has three items
        while (menuItems.size() % 3 != 0) {
            // Example: the nine always-present items plus user info, pay link, Seekpets, Frag and
            // shop give 14, so one blank cell makes 15, and cells 12 to 14 go on page2.
            menuItems.add(new MenuItem());
        }
        // Safe to start null because i = 0 satisfies i % 3 == 0, so a row exists before the first
        // cell is added.
        TableRow row = null;
        TableLayout tl = (TableLayout) page1.findViewById(R.id.home_table_layout1);
        tl.removeAllViews();
        for (int i = 0; i < menuItems.size(); i++) {
            // items beyond the first four rows go to the second page
            if (i == 12) {
                // Padding keeps the size a multiple of three and 12 is one too, so the switch to
                // page2 always coincides with the start of a new row; every cell from index 12 on
                // goes to page2, however many there are.
                tl = (TableLayout) page2.findViewById(R.id.home_table_layout2);
                tl.removeAllViews();
            }
            if (i % 3 == 0) {
                row = new TableRow(this);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every row lets the rows share any spare height of the table equally.
                params.weight = 1;
                // Adds a 10dp gap above every row except the first on each page: i / 3 > 0 skips
                // page1's first row and i != 12 skips page2's first row.
                if (i / 3 > 0 && i != 12) {
                    params.setMargins(0, dpToPx(Home.this, 10), 0, 0);
                }
                row.setLayoutParams(params);

                tl.addView(row);
            }
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams rp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            // Weight 1 on each of the three cells lets them share the row width evenly.
            rp.weight = 1;
            content.setLayoutParams(rp);
            // Cells without a text resource, as the padding items are built, get only an empty
            // 120dp label so the row keeps three equal slots.
            if (((MenuItem) menuItems.get(i)).textRes != 0) {
                Button menuBtn = new Button(Home.this);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 70), dpToPx(Home.this, 70));
                buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
                menuBtn.setLayoutParams(buttonParams);
                // The icon is the button background, and both button and label get the same
                // listener, so tapping either one opens the item.
                menuBtn.setBackgroundResource(((MenuItem) menuItems.get(i)).imageRes);
                if (((MenuItem) menuItems.get(i)).listener != null) {
                    menuBtn.setOnClickListener(((MenuItem) menuItems.get(i)).listener);
                }
                content.addView(menuBtn);
                TextView menuText = new TextView(Home.this);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 110),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                labelParams.setMargins(0, dpToPx(Home.this, 5), 0, 0);
                menuText.setLayoutParams(labelParams);
                menuText.setGravity(Gravity.CENTER_HORIZONTAL);
                menuText.setTextColor(Color.WHITE);
                menuText.setText(((MenuItem) menuItems.get(i)).textRes);
                if (((MenuItem) menuItems.get(i)).listener != null) {
                    menuText.setOnClickListener(((MenuItem) menuItems.get(i)).listener);
                }
                content.addView(menuText);
            } else {
                TextView menuText = new TextView(Home.this);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 120),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                labelParams.setMargins(0, dpToPx(Home.this, 5), 0, 0);
                menuText.setLayoutParams(labelParams);
                menuText.setGravity(Gravity.CENTER_HORIZONTAL);
                content.addView(menuText);
            }

            row.addView(content);
        }

        // Only a menu of more than twelve cells (15, 18 and so on after padding) makes page2
        // reachable by swiping.
        if (menuItems.size() > 12) {
            flipper.addView(page2);
        }

    }

    /**
     * Clears the login flag, signs out of the Facebook or Google session matching the stored
     * sign-in source, stops AccountStore when it was started for lack of a push id, then opens
     * Login and closes this screen; unlike the id 200 path, it keeps the stored server, key and
     * remember flag.
     */
    private void logout() {
        AppSettings.getInstance(Home.this).setLogin(false);
        // Any source other than "FACEBOOK" or "GOOGLE" skips provider sign-out.
        if (AppSettings.getInstance(Home.this).getLoginFrom2().equals("FACEBOOK")) {
            LoginManager.getInstance().logOut();
        } else if (AppSettings.getInstance(Home.this).getLoginFrom2().equals("GOOGLE")) {
            // A client with default sign-in options plus email is created only to call signOut;
            // the returned task is not awaited before Login opens.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(Home.this, gso);
            signInClient.signOut();
        }
        // An empty push id is the same condition under which onCreate started AccountStore, so
        // start and stop stay paired.
        if (AppSettings.getInstance(Home.this).getPushId().length() == 0) {
            AccountStore.getInstance(this).stop();
        }
        Intent login = new Intent();
        login.setClass(Home.this, Login.class);
        Home.this.startActivity(login);
        finish();
    }

    /**
     * If either location or storage permission is missing, both are requested together; the user's
     * answer arrives later in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(PERMISSIONS, permissionRequestCode);
        }
    }

    /**
     * Handles replies from clients that registered this activity: id 0 is the periodic
     * GetDeviceStatus, 200 is ValidAppLogin and 201 is GetDeviceHireType.
     */
    @Override
    public void onResponse(String url, int id, String response) {
        if (id == 0) {

            try {
                JSONObject obj = new JSONObject(response);
                int iState = obj.getInt("state");
                if (iState == 0) {
                    DeviceInfo2 info = new DeviceInfo2();
                    String state = "";
                    String statusLabel = "";
                    String[] states;

                    // Only the text after the first dash becomes the suffix: "a-b" gives "b" and
                    // "a-b-c" still gives "b"; without a dash the suffix stays empty.
                    if (obj.getString("status").indexOf("-") >= 0) {
                        states = obj.getString("status").split(
                                "-");
                        if (states.length > 1) {
                            state = states[1];
                        }
                    }
                    // Codes 3 and 31 share the stop label; any code not listed leaves the label
                    // empty, so the line shows just the name and a space.
                    switch (obj.getInt("status2")) {
                        case 0:
                            statusLabel = getResources().getString(
                                    R.string.str_offline)
                                    + " " + state;
                            break;
                        case 1:
                            statusLabel = getResources().getString(R.string.str_online)
                                    + " " + state;
                            break;
                        case 2:
                            statusLabel = getResources().getString(R.string.str_running)
                                    + " " + state;
                            break;
                        case 3:
                        case 31:
                            statusLabel = getResources().getString(R.string.str_stop)
                                    + " " + state;
                            break;
                        case 4:
                            statusLabel = getResources().getString(R.string.str_arrears)
                                    + " " + state;
                            break;
                    }
                    // state is reused to hold the full line shown to the user.
                    state = AppSettings.getInstance(Home.this)
                            .getSelectedDeviceName()
                            + " "
                            + statusLabel;
                    statusText.setText(state);
                    // Lines under 15 characters use 21dp text and longer ones drop to 14sp, so
                    // long device names still fit.
                    if (state.length() < 15) {
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                    } else {
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    // getString throws JSONException when "warnTxt" is absent, which skips the
                    // warning bar, the FAQ and shop links and the one-time menu rebuild for that
                    // reply.
                    if (obj.getString("warnTxt") != null
                            && obj.getString("warnTxt").length() > 0) {
                        warnLayout.setVisibility(View.VISIBLE);
                        warnText.setText(obj.getString("warnTime") + " "
                                + obj.getString("warnTxt"));
                    } else {
                        warnLayout.setVisibility(View.GONE);
                    }
                    // Stores the FAQ address from the reply in the settings.
                    if (obj.has("url")) {
                        AppSettings.getInstance(Home.this).setFaq(
                                obj.getString("url"));
                    }
                    if (obj.has("mallUrl")) {
                        mallUrl = obj.getString("mallUrl");
                    }

                    if (firstResume) {
                        buildMenu();
                        firstResume = false;
                    }

                } else if (iState == 3001) {
                    // State 3001 ends the session through the same logout as the Exit item.
                    logout();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == 200) {
            // The reply is read as a bare integer; a body that is not a number throws
            // NumberFormatException, which this branch does not catch.
            int iState = Integer.parseInt(response);

            if (iState == 0) {
                // Wipes the stored server, login flag, key and remember flag before opening Login, so the
                // login screen starts without saved credentials.
                AppSettings.getInstance(Home.this).setServer("");
                AppSettings.getInstance(Home.this).setLogin(
                        false);
                AppSettings.getInstance(Home.this).setKey2018(
                        "");
                AppSettings.getInstance(Home.this).setLoginRemember(false);
                // Stops AccountStore under the same empty-push-id condition in which onCreate
                // started it.
                if (AppSettings.getInstance(Home.this).getPushId().length() == 0) {
                    AccountStore.getInstance(this).stop();
                }
                Intent login = new Intent();
                login.setClass(Home.this, Login.class);
                Home.this.startActivity(login);
                Home.this.finish();
            }
        } else if (id == 201) {
            try {
                final JSONObject obj = new JSONObject(response);
                int iState = obj.getInt("state");
                if (iState == 0) {
                    // Any hireType2 above zero shows the dialog: 1 and 3 get their own messages
                    // with a recover button, and every other value gets the not-paid message with
                    // a charge button.
                    if (obj.has("hireType2") && obj.getInt("hireType2") > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        if (obj.getInt("hireType2") == 1) {
                            builder.setMessage(R.string.str_cycle_limit);

                        } else if (obj.getInt("hireType2") == 3) {
                            builder.setMessage(R.string.str_cycle_offline);
                        } else {
                            builder.setMessage(R.string.str_not_pay);
                        }

                        builder.setTitle(R.string.str_member);
                        // Both button labels lead to the same action, opening the pay page for
                        // serialNumber.
                        builder.setPositiveButton(
                                obj.getInt("hireType2") == 1
                                        || obj.getInt("hireType2") == 3 ? R.string.str_cycle_recover
                                        : R.string.str_cycle_dort_torcharge,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent paypal = new Intent();

                                        // serialNumber holds the selected device's serial from
                                        // its latest GetDeviceDetail reply.
                                        paypal.setData(Uri
                                                .parse("https://www.tracker-portal.example/paypal.aspx?id="
                                                        + serialNumber));
                                        paypal.setAction(android.content.Intent.ACTION_VIEW);
                                        startActivity(paypal);
                                    }
                                });
                        builder.setNegativeButton(R.string.str_cycle_ignore,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        dialog.dismiss();
                                    }

                                });

                        AlertDialog hireDialog = builder.create();
                        // Not cancelable, so back and outside taps do not close it, and the key
                        // listener also consumes the search key; only the two buttons dismiss it.
                        hireDialog.setCancelable(false);
                        hireDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                    return true;
                                return false;
                            }
                        });

                        hireDialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OK stops AccountStore when no push id is set and then kills this app's process; Cancel only
     * closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.str_exit_app_confirmation);
        builder.setTitle(R.string.str_member);
        builder.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (AppSettings.getInstance(Home.this).getPushId()
                                .length() == 0) {
                            AccountStore.getInstance(Home.this).stop();
                        }

                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                        System.exit(0);

                    }

                });

        builder.setNegativeButton(R.string.str_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which Android enforces by throwing
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        gestureDetector = new GestureDetector(this);
        flipper = (ViewFlipper) findViewById(R.id.home_flipper);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent so buildMenu can later attach them to the flipper.
        page1 = (LinearLayout) inflater.inflate(R.layout.home_busdatgh, null);
        page2 = (LinearLayout) inflater.inflate(R.layout.home2, null);

        statusText = (TextView) this.findViewById(R.id.home_status_text);
        warnLayout = (LinearLayout) findViewById(R.id.home_warn_layout);
        warnLayout.setVisibility(View.GONE);
        warnText = (TextView) this.findViewById(R.id.home_warn_text);

        // Created here so it exists before onResume first calls buildMenu.
        menuItems = new LinkedList();

        findViewById(R.id.home_warn_layout).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent messageIntent = new Intent();
                        messageIntent.setClass(Home.this,
                                DeviceMessage.class);
                        Home.this.startActivity(messageIntent);
                    }

                });

        // AccountStore runs only while no push id is stored; logout, the id 200 wipe and the exit
        // dialog stop it under the same check.
        if (AppSettings.getInstance(Home.this).getPushId().length() == 0) {
            AccountStore.getInstance(this).start();
        }
        // Marks the session logged in before validation; a ValidAppLogin reply of 0 clears the
        // flag again and returns to Login.
        AppSettings.getInstance(Home.this).setLogin(true);
        validateAppLogin();
        checkPermissions();

        // Only login type 1 checks for an app update, passing the stored user name.
        if (AppSettings.getInstance(Home.this).getLoginType() == 1) {
            AppUpdater updater = new AppUpdater(this);
            updater.checkUpdate(AppSettings.getInstance(Home.this).getUserName());
        }

    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float velocityX,
                           float velocityY) {
        // Only horizontal distance counts and velocity is ignored: a press at x = 400 released at
        // x = 250 moves 150 px left, which is over 100, so the next page slides in.
        if (arg0.getX() - arg1.getX() > 100) {
            // 如果从右边滑向左
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.push_left_out));
            // ViewFlipper wraps around its children, so with only page1 present the swipe stays on
            // page1.
            flipper.showNext();

            return true;
        } else if (arg0.getX() - arg1.getX() < -100) {
            // 如果从左边滑向右
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.push_right_out));
            // With two pages, swiping right from page1 wraps around to page2.
            flipper.showPrevious();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        // Returning true claims the gesture at its first touch, so the detector gets the later
        // move and up events and can report a fling.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not its key repeats, opens the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            showExitDialog();

        }
        // Returns true for every key code, so no key reaches the default Activity handling and
        // back never closes the screen by itself.
        return true;

    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches that the child views do not consume arrive here and go to the gesture detector.
        return gestureDetector.onTouchEvent(me);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (refreshThread != null) {
            // Interrupting ends the polling loop: sleep throws InterruptedException, or, if the
            // thread is awake, the next sleep throws at once because the interrupt flag is set.
            refreshThread.interrupt();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;
        if (grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the next successful status reply rebuild the menu once with any new shop link.
        firstResume = true;
        if (lastDeviceId != AppSettings.getInstance(Home.this)
                .getSelectedDevice()) {
            lastDeviceId = AppSettings.getInstance(Home.this)
                    .getSelectedDevice();


            Application app = (Application) getApplication();
            if (AppSettings.getInstance(Home.this).getLoginType() == 0) {

                // Looks up the selected device in the cached array; if no entry matches,
                // deviceModel keeps its earlier value, and an entry that fails to parse is
                // skipped.
                for (int i = 0; i < Application.getArray().length(); i++) {
                    try {
                        JSONObject device = Application.getArray().getJSONObject(i);
                        if (AppSettings.getInstance(Home.this).getSelectedDevice() == device
                                .getInt("id")) {
                            deviceModel = device.getInt("model");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                deviceModel = AppSettings.getInstance(Home.this)
                        .getSelectedDeviceModel();
            }

            // Cleared before the rebuild so the pay item from the previous device is not shown;
            // the detail reply sets it again.
            paypalUrl = null;
            // Runs asynchronously, so buildMenu below first shows the menu for the new model
            // without the pay item and the reply triggers another rebuild.
            loadDeviceDetail();
            buildMenu();

            statusText.setText(AppSettings.getInstance(Home.this)
                    .getSelectedDeviceName());
        }

        // poll the device status every 10 seconds until paused
        refreshThread = new Thread(new Runnable() {
            // Sends a message at once and then every ten seconds while a device id above zero is
            // selected; the loop ends only on interrupt.
            public void run() {
                try {
                    while (true) {
                        if (AppSettings.getInstance(Home.this)
                                .getSelectedDevice() > 0) {
                            // The request is made by refreshHandler on the thread that created it,
                            // the main thread, since the field is set while the activity is
                            // constructed, so views can be updated from the reply.
                            refreshHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    /**
     * Each message sends GetDeviceStatus with id 0 for the selected device, its time zone, the
     * alarm filter setting and the current language; the reply goes to this activity's onResponse.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebServiceClient client = new WebServiceClient(Home.this, 0,
                        null, "GetDeviceStatus");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppSettings.getInstance(Home.this)
                        .getSelectedDevice());
                params.put("TimeZones", AppSettings.getInstance(Home.this)
                        .getTimeZone());
                params.put("FilterWarn", AppSettings.getInstance(Home.this)
                        .getAlarmset());
                String lang = getResources().getConfiguration().locale
                        .getLanguage();
                params.put("Language", lang);

                client.addListener(Home.this);
                client.requestWithCallback(params);

            } catch (Exception err) {
                // Any exception while building or sending the request is only printed, and the
                // next poll tries again.
                err.printStackTrace();
            }
        }
    };

}
