/*
 * Asks the update service about this app and acts on the answer. State 1 shows a blocking upgrade
 * prompt, and state 2 shows a full-screen advertisement with a countdown. Any other state, an
 * empty body or malformed JSON does nothing. checkUpdate builds the request from the app name,
 * server path, version from getAppVersion, locale, login name and phone model, and the listener
 * reads the JSON reply. The Activity given to the constructor owns every dialog and intent started
 * here, so it must still be alive when the response arrives. FullScreenDialog is the window used
 * for the advertisement.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.fw.gps.lhyk.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

    private Activity activity;
    private SharedPreferences prefs;
    private ImageLoader imageLoader;

    /**
     * Keeps the activity for dialogs and intents, opens the config preferences and takes the
     * shared ImageLoader used for the advertisement picture.
     */
    public AppUpdater(Activity parent) {
        activity = parent;
        prefs = parent.getSharedPreferences("config", Context.MODE_PRIVATE);
        imageLoader = ImageLoader.getInstance(activity);
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup throws, so a
     * lookup failure never reaches the caller.
     */
    public String getAppVersion() {
        try {
            PackageInfo inf = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return inf.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The request goes to a fixed service address; the user's own server path travels only as the
     * AppUrl field.
     */
    public void checkUpdate(String loginName) {
        WebServiceClient client = new WebServiceClient(activity, "https://api2.tracker-service.example/AppService.asmx",
                0, false, "GetAppInfo");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("AppType", "android");
        map.put("AppName", activity.getResources().getString(R.string.app_name));
        map.put("AppUrl", AppSettings.getInstance(activity).getServerPath());
        map.put("AppVersion", getAppVersion());
        map.put("Language", Locale.getDefault().toString());
        map.put("LoginName", loginName);
        map.put("PhoneInfo", android.os.Build.BRAND + " " +
                android.os.Build.MODEL);
        client.addListener(new WebServiceClient.ResponseListener() {

            @Override
            public void onResponse(String url, int code, String body) {
                // A null or empty body ends here silently; JSON errors below are printed and
                // ignored.
                if (body != null && body.length() > 0) {
                    try {
                        final JSONObject json = new JSONObject(body);
                        int state = json.getInt("state");
                        if (state == 1) {// 升级
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(json.getString("Msg"));
                            builder.setTitle(R.string.str_hint);
                            // IsCancel 1 gives two buttons, update and quit. Any other value gives
                            // only an update button, so the prompt cannot be left without choosing
                            // it.
                            if (json.getInt("IsCancel") == 1) {
                                builder.setPositiveButton(R.string.str_app_update, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // dialog.getClass() is the AlertDialog, so the field
                                            // is looked up on its superclass, Dialog. Clearing the
                                            // flag before the handler returns makes the button's
                                            // automatic dismiss do nothing, so the prompt is still
                                            // showing when the user comes back from the browser.
                                            Field field = dialog.getClass()
                                                    .getSuperclass().getDeclaredField(
                                                            "mShowing");
                                            field.setAccessible(true);
                                            // 将mShowing变量设为false，表示对话框已关闭
                                            field.set(dialog, false);
                                            try {
                                                Intent i = new Intent();
                                                // The download page comes from the URL field and
                                                // opens in whatever app handles ACTION_VIEW; a
                                                // missing URL only prints the error.
                                                i.setData(Uri.parse(json.getString("URL")));
                                                i.setAction(Intent.ACTION_VIEW);
                                                activity.startActivity(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.str_quit,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 退出程序
                                                try {
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为true，使对话框可以关闭
                                                    field.set(dialog, true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The window is dismissed first, then the process is
                                                // ended with System.exit followed by killProcess.
                                                dialog.dismiss();
                                                System.exit(1);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                            } else {
                                // Set as the negative button, yet it is the only button on this
                                // prompt; it opens the download page the same way the update
                                // button above does.
                                builder.setNegativeButton(R.string.str_app_update,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，表示对话框已关闭
                                                    field.set(dialog, false);
                                                    try {
                                                        Intent i = new Intent();
                                                        i.setData(Uri.parse(json.getString("URL")));
                                                        i.setAction(Intent.ACTION_VIEW);
                                                        activity.startActivity(i);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                            Dialog dialog = builder.create();
                            // Non-cancelable, so the back key and touches outside do not close the
                            // prompt; the key listener also consumes the search key.
                            dialog.setCancelable(false);
                            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                                    if (arg1 == KeyEvent.KEYCODE_SEARCH) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            dialog.show();
                        } else if (state == 2) {// 启动广告页
                            // Advertisement path: the splash layout goes into a full-screen
                            // dialog, the picture is loaded from Pic, and Type and Seconds choose
                            // how the skip button and the timer behave.
                            final FullScreenDialog fullDialog = new FullScreenDialog(activity);
                            final LayoutInflater inflater = LayoutInflater.from(activity);
                            View view = inflater.inflate(R.layout.activity_splash, null);
                            ImageView img = (ImageView) view.findViewById(R.id.imgSplash);
                            Button skipButton = (Button) view.findViewById(R.id.btnSkip);
                            // Shown before setContentView because an AlertDialog installs its own
                            // layout on first show; setting the content afterwards replaces that
                            // layout with the splash view.
                            fullDialog.show();
                            // The display size in pixels becomes the content size, so the splash
                            // fills the screen.
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            int width = display.getWidth();
                            int height = display.getHeight();
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                            img.setScaleType(ImageView.ScaleType.FIT_XY);//设置图片铺满窗口
                            imageLoader.displayImage(img, json.getString("Pic"), 0);
                            int type = json.getInt("Type");
                            int seconds = json.getInt("Seconds");
                            skipButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    fullDialog.cancel();
                                }
                            });
                            // Type 0 disables skip: the button only counts down and the dialog
                            // closes when the timer ends. Seconds 5 gives a 5000 ms timer that
                            // ticks every second and shows the whole seconds left.
                            if (type == 0) {
                                skipButton.setEnabled(false);
                                new CountDownTimer(1000 * seconds, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        skipButton.setText((millisUntilFinished / 1000) + "秒");
                                    }

                                    public void onFinish() {
                                        fullDialog.cancel();
                                    }
                                }.start();
                            } else if (type == 1) {
                                // Type 1 keeps skip enabled and shows a skip label with the
                                // seconds left; the dialog still closes itself when the timer
                                // ends.
                                new CountDownTimer(1000 * seconds, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        skipButton.setText("跳过\r\n" + (millisUntilFinished / 1000) + "秒");
                                    }

                                    public void onFinish() {
                                        fullDialog.cancel();
                                    }
                                }.start();
                            } else if (type == 2) {
                                // Type 2 starts no timer, so the advertisement stays until the
                                // skip button or the picture is tapped. Any other type also starts
                                // no timer and leaves the button as the layout defines it.
                                skipButton.setText("跳过");
                            }
                            fullDialog.setContentView(view, params);
                            // Tapping the picture opens the advertisement's URL and closes the
                            // dialog either way, even when URL is missing.
                            img.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent i = new Intent();
                                    try {
                                        i.setData(Uri.parse(json.getString("URL")));
                                        i.setAction(Intent.ACTION_VIEW);
                                        activity.startActivity(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    fullDialog.cancel();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Sends the request; every outcome is handled in the listener above.
        client.requestWithCallback(map);
    }

    /**
     * Inner class, so each instance is tied to an AppUpdater; it uses the Full_Dialog style.
     */
    public class FullScreenDialog extends AlertDialog {

        public FullScreenDialog(Context context) {
            super(context, R.style.Full_Dialog);
        }

        public void show() {
            super.show();
            // The attributes are changed after super.show(), once the window exists. The window is
            // pinned to the bottom, spans the full width and takes its height from the content,
            // and the decor padding is removed so nothing is inset at the edges.
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(params);
        }
    }
}
