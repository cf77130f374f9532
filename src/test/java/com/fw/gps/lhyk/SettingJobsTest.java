/*
 * Exercises the Setting screen for device 103, and for devices 105 and 101, against the test
 * server. Rows are found by their title, changes are made through row dialogs or checkboxes, and
 * each change is checked twice: by the result toast and by reading the server's stored values back
 * with GetDeviceSetInfo or GetResponse. selectScooter runs before each test and leaves the login,
 * device 103 and a command string in AppSettings, so every Setting screen built afterwards loads
 * device 103 unless a test selects another. The last test holds the server's lock to keep replies
 * back and checks that the buttons start nothing until GetDeviceDetail has answered.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.SMSDevice;
import com.fw.gps.lhyk.activity.SMSDeviceRecords;
import com.fw.gps.lhyk.activity.Setting;
import com.fw.gps.util.AppSettings;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import model.DeviceInfo;

/** Device settings and remote commands (device 103, model 190), and Setting's SMS and records buttons. */
public class SettingJobsTest extends AppTest {

    /**
     * Runs before every test, so each test starts logged in with device 103 selected.
     */
    @Before
    public void selectScooter() throws Exception {
        loginAs("demo");
        // as DeviceList leaves it when device 103 is picked
        AppSettings.getInstance(context()).setSelectedDevice(103);
        AppSettings.getInstance(context()).setCommand("1-1-1-1");
    }

    /** The position of the row titled by the string. */
    private int position(ListView list, int titleId) {
        // Each row is bound fresh and its title compared, in adapter order. A missing row throws
        // an AssertionError naming the title, so the test fails at that point.
        String title = context().getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.setting_item_title)).getText().toString())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** The checkbox of that row, freshly bound. */
    private CheckBox check(ListView list, int titleId) {
        // getView is called with a null convertView, so the checkbox reflects the adapter's
        // current data and not a view already on screen. This is why the waits call check again on
        // every poll.
        return list.getAdapter().getView(position(list, titleId), null, list).findViewById(R.id.setting_item_check);
    }

    private String setting(String key) throws Exception {
        // optString gives an empty string for an absent key, so a missing key and an empty stored
        // value read the same.
        return new JSONObject(call("GetDeviceSetInfo", "DeviceID", "103")).optString(key);
    }

    /**
     * Matches only the latest toast. Tests call ShadowToast.reset between steps so that an earlier
     * toast with the same text cannot end a later wait.
     */
    private void waitForToast(int id) {
        waitFor(() -> context().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commandsAreAnsweredAndRowsReloaded() throws Exception {
        Setting a = Robolectric.buildActivity(Setting.class).setup().get();
        ListView list = a.findViewById(R.id.setting_list);
        waitFor(() -> check(list, R.string.set_low_battery_alarm).isChecked()); // lowbat 1 on the server

        int center = position(list, R.string.set_center_number);
        // A click on the row opens its input dialog, whose custom view holds the EditText as its
        // first child.
        list.performItemClick(null, center, center);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("+31699990103");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast alone is not enough, so the stored centerPhone is read back from the server as
        // well.
        waitForToast(R.string.set_command_success);
        assertEquals("+31699990103", setting("centerPhone"));

        // deep sleep asks first: Cancel sends nothing and unticks, OK sends DEEPSLP
        ShadowToast.reset();
        CheckBox sleep = check(list, R.string.set_deep_sleep);
        sleep.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking deep sleep shows the deepsleep_hint question before anything is sent.
        assertEquals(a.getString(R.string.deepsleep_hint), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work queued by the Cancel click, so the untick is applied before it
        // is asserted.
        ShadowLooper.idleMainLooper();
        assertFalse(sleep.isChecked());

        sleep.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.set_command_success);
        assertEquals("1", setting("DEEPSLP"));
        // The rows reload after the command, and the deep sleep box comes back ticked from the
        // server's "1".
        waitFor(() -> check(list, R.string.set_deep_sleep).isChecked());
        // two commands in all: CENTER, then DEEPSLP
        assertEquals("DEEPSLP", new JSONObject(call("GetResponse", "CommandID", "1002", "TimeZones", "1:00")).getString("commandType"));
        // No third command was issued, so CommandID 1003 gets state 2002 and not a command.
        assertEquals(2002, new JSONObject(call("GetResponse", "CommandID", "1003", "TimeZones", "1:00")).getInt("state"));

        // a device that doesn't answer: three polls 2 s apart, then failed (not after the 50 s timeout);
        // the screen is not held up between the polls
        server.setCommandAnswerDelay(60000);
        check(list, R.string.set_deep_sleep).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Real time at the moment of asking; the check below measures how long the failure took in
        // real time.
        long asked = System.currentTimeMillis();
        waitFor(() -> {
            // Each poll moves the main looper's clock 2 s, which lets the command's scheduled
            // polls run without real waiting.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            return context().getString(R.string.set_command_failed).equals(ShadowToast.getTextOfLatestToast());
        });
        // Under 5 s of real time shows the polls were scheduled on the looper, not three blocking
        // 2 s sleeps that would take about 6 s.
        assertTrue(System.currentTimeMillis() - asked < 5000); // not three 2 s sleeps

        AppSettings.getInstance(context()).setSelectedDevice(105); // model 72, whose LED row reads "LED" (1)
        ListView truck = Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.setting_list);
        waitFor(() -> check(truck, R.string.set_led).isChecked());
    }

    @Test
    public void emptySpeedsInMilesAreSentAsTyped() throws Exception {
        // Miles are set, yet the emptied speed field still goes out as typed, with no unit
        // conversion to fail on.
        AppSettings.getInstance(context()).setVelocityUnit(1);
        ListView list = Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.setting_list);
        confirmEmpty(list, R.string.set_overspeed_alarm);
        waitForToast(R.string.set_command_success);
        // CommandID 1001 is the first command in this test, and the server recorded it as OVERSED.
        assertEquals("OVERSED", new JSONObject(call("GetResponse", "CommandID", "1001", "TimeZones", "1:00")).getString("commandType"));

        ShadowToast.reset();
        AppSettings.getInstance(context()).setSelectedDevice(101); // model 93: the OBD speed row
        ListView car = Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.setting_list);
        // Waits for the rows before searching, because position throws when the row is not there
        // yet.
        waitFor(() -> car.getAdapter().getCount() > 0);
        confirmEmpty(car, R.string.set_obd0055);
        waitForToast(R.string.set_command_success);
        // The server stores the empty value for OBD0055 as it was typed.
        assertEquals("", new JSONObject(call("GetDeviceSetInfo", "DeviceID", "101")).getString("OBD0055"));
    }

    /** Opens the row's dialog and confirms it with its field emptied. */
    private void confirmEmpty(ListView list, int titleId) {
        // position fails the test if the row is missing; the click then opens that row's dialog.
        int row = position(list, titleId);
        list.performItemClick(null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("");
        // The first child of the dialog's custom view is the EditText; it is emptied before OK is
        // pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads Setting's private "device" field by reflection; it stays null until GetDeviceDetail
     * has answered. Reflection errors are rethrown as AssertionError so they fail the test.
     */
    private Object device(Setting a) {
        try {
            Field f = Setting.class.getDeclaredField("device");
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void smsAndRecordButtonsHandTheDeviceOn() {
        final Setting a;
        // While this thread holds the server's lock the server answers nothing, so the clicks
        // inside happen before the device detail exists.
        synchronized (server) { // the server answers nothing yet: the buttons wait for the device's detail
            a = Robolectric.buildActivity(Setting.class).setup().get();
            a.findViewById(R.id.setting_sms_app).performClick();
            a.findViewById(R.id.setting_sms_phone).performClick();
            a.findViewById(R.id.setting_records).performClick();
            // No click has started a screen, because the buttons need the device detail first.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Runs after the lock is released, so the server can answer GetDeviceDetail.
        waitFor(() -> device(a) != null); // GetDeviceDetail answered

        a.findViewById(R.id.setting_sms_app).performClick();
        Intent app = shadowOf(a).getNextStartedActivity();
        assertEquals(SMSDevice.class.getName(), app.getComponent().getClassName());
        // The device passes to SMSDevice as a Serializable extra; setting_sms_app gives it
        // sendtype 1.
        DeviceInfo d = (DeviceInfo) app.getSerializableExtra("device");
        assertEquals(1, d.sendtype);
        assertEquals("868120000000103", d.imei);
        assertEquals("+31611110103", d.mobile);

        a.findViewById(R.id.setting_sms_phone).performClick();
        Intent phone = shadowOf(a).getNextStartedActivity();
        assertEquals(SMSDevice.class.getName(), phone.getComponent().getClassName());
        // setting_sms_phone passes the same device with sendtype 0.
        assertEquals(0, ((DeviceInfo) phone.getSerializableExtra("device")).sendtype);

        a.findViewById(R.id.setting_records).performClick();
        Intent records = shadowOf(a).getNextStartedActivity();
        assertEquals(SMSDeviceRecords.class.getName(), records.getComponent().getClassName());
        assertEquals("868120000000103", ((DeviceInfo) records.getSerializableExtra("device")).imei);
        // The records screen builds from the passed device and has its list.
        assertTrue(Robolectric.buildActivity(SMSDeviceRecords.class, records).setup().get().findViewById(R.id.list) != null);
    }
}
