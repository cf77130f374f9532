/*
 * Polls the server for the newest alarm warning each time WorkManager runs this worker, and turns
 * a hit into a system notification. doWork calls fetchNewWarnings. That method returns early when
 * alarm alerts are off; otherwise it sends a GetNewWarn request keyed on the account or device and
 * on the last warning ID seen, and the response listener builds the notification. The static
 * lastNoticeId is the state shared across runs: it is sent as LastID and replaced by each
 * response's id, so the next poll asks only for later warnings. Sound and vibration come from
 * notification channels on Android O and later, and from notification defaults before it.
 */
package com.fw.gps.lhyk.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.activity.DeviceMessage;
import com.fw.gps.lhyk.activity.Main;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.SoundPlayer;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeWorker extends Worker {

    /**
     * Shared by every worker instance in the process, so the cursor survives between runs; it
     * starts at 0 and goes back to 0 only when the process restarts.
     */
    private static int lastNoticeId;
    /**
     * Per-instance counter used as the PendingIntent request code.
     */
    private int notifyCount;
    private NotificationManager notificationManager;
    Context context;

    public NoticeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The request is sent and not waited on; all handling happens in the listener. Any exception
     * while building the request is printed and swallowed, so doWork still reports success.
     */
    private void fetchNewWarnings() {
        try {
            if (!AppSettings.getInstance(context).isAlarmAlert()) {
                return;
            }
            WebServiceClient client = new WebServiceClient(context, 0,
                    false, "GetNewWarn");
            HashMap map = new HashMap<>();
            // Login type 0 is an account login and is polled by user ID; any other type polls the
            // selected device. The same type is sent as TypeID and later picks the screen the
            // notification opens.
            if (AppSettings.getInstance(context).getLoginType() == 0) {
                map.put("ID", AppSettings.getInstance(context).getUserId());
            } else {
                map.put("ID", AppSettings.getInstance(context).getSelectedDevice());
            }
            map.put("TypeID", AppSettings.getInstance(context).getLoginType());
            map.put("LastID", lastNoticeId);
            map.put("TimeZones", AppSettings.getInstance(context).getTimeZone());
            map.put("Language", context.getResources().getConfiguration().locale.getLanguage());
            client.addListener(new WebServiceClient.ResponseListener() {

                @Override
                public void onResponse(String url, int code, String body) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // State 0 means the body carries a new warning. Its id becomes the new
                        // cursor before the notification is built, so a failure further down still
                        // skips this warning on the next poll.
                        if (json.getInt("state") == 0) {
                            lastNoticeId = json.getInt("id");
                            Notification.Builder builder = new Notification.Builder(context);
                            builder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The channel name encodes the current settings, which gives up to
                                // four channels: sound and vibration both on yields
                                // "Notification_Sound_Vibration", and both off yields plain
                                // "Notification".
                                String channel = "Notification";
                                if (AppSettings.getInstance(context).isAlertSound()) {
                                    channel = channel + "_Sound";
                                }
                                if (AppSettings.getInstance(context).isAlertVibration()) {
                                    channel = channel + "_Vibration";
                                }
                                // Making a channel that exists changes nothing, so it is made once; its sound and
                                // vibration follow the settings its name was built from.
                                NotificationChannel nc = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH);
                                // A new channel plays the default sound unless told otherwise, so
                                // muting needs an explicit null sound.
                                if (!AppSettings.getInstance(context).isAlertSound()) {
                                    nc.setSound(null, null);
                                }
                                nc.enableVibration(AppSettings.getInstance(context).isAlertVibration());
                                notificationManager.createNotificationChannel(nc);
                                builder.setChannelId(channel);
                            }
                            Intent i = new Intent();
                            // Account logins open the main screen; device logins open the device
                            // message screen.
                            if (AppSettings.getInstance(context).getLoginType() == 0) {
                                i.setClass(context, Main.class);
                            } else {
                                i.setClass(context, DeviceMessage.class);
                            }
                            // Incremented before use, so the first notification from this worker
                            // instance uses request code 1 and each later one gets the next code.
                            notifyCount++;
                            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                            // later.
                            PendingIntent pi = PendingIntent.getActivity(context,
                                    notifyCount, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pi);
                            // A missing warnTxt or warnTime throws JSONException and no
                            // notification is posted, although the cursor has already moved past
                            // this warning.
                            builder.setContentTitle("" + json.getString("warnTxt"));
                            builder.setContentText(json.getString("warnTime"));
                            Notification nf = builder.getNotification();
                            // Before Android O there are no channels, so sound and vibration are
                            // set on each notification from the current settings.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                if (AppSettings.getInstance(context).isAlertVibration()) {
                                    nf.defaults |= Notification.DEFAULT_VIBRATE;
                                }
                                if (AppSettings.getInstance(context).isAlertSound()) {
                                    // warnSound is optional; when the key is missing the name
                                    // stays empty and the default notification sound is used.
                                    String soundName = "";
                                    try {
                                        soundName = json.getString("warnSound").toLowerCase();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (soundName == null || soundName.length() == 0) {
                                        nf.defaults |= Notification.DEFAULT_SOUND;
                                    } else {
                                        try {
                                            // Resource names are lowercase, hence the toLowerCase
                                            // above. A name found under raw is played through
                                            // SoundPlayer instead of the notification sound, and
                                            // an unknown name (id 0) falls back to the default
                                            // sound.
                                            int resId = context.getResources().
                                                    getIdentifier(soundName, "raw", "com.fw.gps.lhyk");
                                            if (resId != 0) {
                                                SoundPlayer.getInstance(context).play(resId);
                                            } else {
                                                nf.defaults |= Notification.DEFAULT_SOUND;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // The offset keeps warning notifications in their own ID range:
                            // warning 42 posts as 100042. A repeat of the same ID replaces the
                            // earlier notification, and different IDs stack.
                            notificationManager.notify(lastNoticeId + 100000, nf);
                        } else {
                            try {
                                // Any other state still advances the cursor when an id is present;
                                // a missing id leaves the cursor unchanged.
                                lastNoticeId = json.getInt("id");
                            } catch (JSONException e) {
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            client.requestWithoutCallback(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The result is success whatever happened, so WorkManager never retries a failed poll.
        fetchNewWarnings();
        return Result.success();
    }
}
