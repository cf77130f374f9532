/*
 * Runs the information and settings screens as demo and checks both what each screen shows and
 * what the server stored, read back through call. Every test starts from the server path and login
 * set in freshSettings. A toast is the usual sign that a request finished before the server is
 * queried. The pet chart test pins the phone and account time zones to one hour east and moves the
 * server's clock by reflection. It restores the phone's zone in finally.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.AlarmSet;
import com.fw.gps.lhyk.activity.DeviceInfo;
import com.fw.gps.lhyk.activity.Frag;
import com.fw.gps.lhyk.activity.Share;
import com.fw.gps.lhyk.activity.UserInfo;
import com.fw.gps.util.AppSettings;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Device info, user info, share links, alarm settings, pet activity charts. */
public class InfoJobsTest extends AppTest {

    @Before
    public void freshSettings() throws Exception {
        // Resets the server path first, so the login goes to the test server even if an earlier
        // test changed it.
        AppSettings.getInstance(context()).setServerPath(SERVER_PATH);
        loginAs("demo");
    }

    String text(int id) {
        return context().getString(id);
    }

    void waitForToast(int id) {
        // Only the latest toast is compared, so an earlier toast with the same text also satisfies
        // the wait.
        waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deviceInfoShowsSavesEditsAndDeletes() throws Exception {
        DeviceInfo a = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        TextView name = a.findViewById(R.id.name);
        // Details arrive after setup returns; the name filling in marks the reply.
        waitFor(() -> "Family Car".equals(name.getText().toString()));
        assertEquals("358899050000101", ((TextView) a.findViewById(R.id.sn1)).getText().toString());
        assertEquals("GP-101-X", ((TextView) a.findViewById(R.id.carNum)).getText().toString());

        // The first ok tap shows the editable name field, and the second one sends the edit.
        a.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.name1).getVisibility());
        ((EditText) a.findViewById(R.id.name1)).setText(" Work Car ");
        a.findViewById(R.id.ok).performClick();
        waitForToast(R.string.save_success);
        // The entered name is trimmed before it is saved and shown: " Work Car " becomes Work Car,
        // and the edit field hides again.
        assertEquals("Work Car", name.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.name1).getVisibility());
        assertEquals("Work Car", new JSONObject(call("GetDeviceDetail", "DeviceID", "101", "TimeZones", "1:00")).getString("name"));

        assertEquals(View.VISIBLE, a.findViewById(R.id.delDevice).getVisibility());
        a.findViewById(R.id.delDevice).performClick();
        // The delete request goes out only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.err24);
        // Afterwards the server no longer answers the detail request with state 0.
        assertTrue(new JSONObject(call("GetDeviceDetail", "DeviceID", "101", "TimeZones", "1:00")).getInt("state") != 0);
    }

    @Test
    public void userInfoShowsAndSavesEdits() throws Exception {
        UserInfo a = Robolectric.buildActivity(UserInfo.class).setup().get();
        TextView phone = a.findViewById(R.id.personal_phone);
        waitFor(() -> "+31201234567".equals(phone.getText().toString()));
        assertEquals("demo@example.com", ((TextView) a.findViewById(R.id.personal_email)).getText().toString());

        // The first save tap switches the screen to editing; the second sends the phone and unit
        // together.
        a.findViewById(R.id.save).performClick();
        ((EditText) a.findViewById(R.id.edit_phoen)).setText("+31209999999");
        // Tapping mile switches the distance unit, which the server then stores as isKM 0.
        a.findViewById(R.id.mile).performClick();
        a.findViewById(R.id.save).performClick();
        waitForToast(R.string.update_ok);
        assertEquals("+31209999999", phone.getText().toString());
        JSONObject saved = new JSONObject(call("GetUserInfo", "UserID", "1", "TimeZones", "1:00"));
        assertEquals("+31209999999", saved.getString("phone"));
        assertEquals("0", saved.getString("isKM"));
    }

    @Test
    public void shareLinksAreCreatedSharedAndDeleted() throws Exception {
        Share a = Robolectric.buildActivity(Share.class).setup().get();
        ListView list = a.findViewById(R.id.node_lv);
        ((Spinner) a.findViewById(R.id.period_sp)).setSelection(3);
        // Counts the links already on the server, so every list size below is relative to it.
        int seeded = links().length();
        waitFor(() -> list.getAdapter().getCount() == seeded);
        a.findViewById(R.id.btnGenerateURL).performClick();
        waitFor(() -> list.getAdapter().getCount() == seeded + 1);
        // The new link is offered through a chooser wrapping the share intent; the URL is that
        // wrapped intent's text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.contains("/share.aspx?id="));

        a.findViewById(R.id.btnGenerateURL).performClick();
        waitFor(() -> list.getAdapter().getCount() == seeded + 2);
        View row = list.getAdapter().getView(0, null, list);
        // Row order follows the server's list: row 0 shows the first stored URL.
        assertEquals(links().getJSONObject(0).getString("url"), ((TextView) row.findViewById(R.id.tvHead)).getText().toString());
        // Clearing one row removes only that link, leaving seeded + 1 on screen and on the server.
        row.findViewById(R.id.clear_share).performClick();
        waitForToast(R.string.share_clear_ok);
        waitFor(() -> list.getAdapter().getCount() == seeded + 1);
        assertEquals(seeded + 1, links().length());

        // Clear-all needs confirmation, then empties both the list and the server.
        a.findViewById(R.id.btnClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0 && text(R.string.share_clear_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, links().length());
    }

    JSONArray links() throws Exception {
        return new JSONObject(call("GetShareURLList", "DeviceID", "101", "TypeID", "0", "TimeZones", "1:00")).getJSONArray("arr");
    }

    @Test
    public void alarmSettingsAreSent() throws Exception {
        AlarmSet a = Robolectric.buildActivity(AlarmSet.class).setup().get();
        // The overspeed box starts checked from the stored settings.
        CheckBox overspeed = a.findViewById(R.id.yu);
        assertTrue(overspeed.isChecked());
        overspeed.performClick();
        a.findViewById(R.id.master).performClick();
        a.findViewById(R.id.submit).performClick();
        waitForToast(R.string.success_submit_settings);
        String sent = AppSettings.getInstance(context()).getAlarmset2();
        // The settings go out as a dash-separated string, which after these two taps must begin
        // with four zeros. It is kept in AppSettings and comes back from login as warnStr.
        assertTrue(sent, sent.startsWith("0-0-0-0-"));
        JSONObject login = new JSONObject(call("LoginByAndroid", "Name", "demo", "Pass", "demo123", "LoginType", "9"));
        assertEquals(sent, new JSONObject(login.getString("userInfo")).getString("warnStr"));
        AlarmSet again = Robolectric.buildActivity(AlarmSet.class).setup().get();
        // A new screen reads the saved string back: master is off, and the sound option is
        // disabled along with it.
        assertFalse(((CheckBox) again.findViewById(R.id.master)).isChecked());
        assertFalse(again.findViewById(R.id.sound).isEnabled());
    }

    static String label(BarChart chart, float x) {
        // Returns the label the chart's x-axis formatter gives for position x.
        return chart.getXAxis().getValueFormatter().getAxisLabel(x, chart.getXAxis());
    }

    @Test
    public void petActivityChartsFromTheServer() throws Exception {
        AppSettings.getInstance(context()).setSelectedDevice(102);
        TimeZone zone = TimeZone.getDefault();
        // the screen picks "today" on the phone's clock; the server's days are in the account's zone (1:00)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        // With both clocks in the same zone, the screen's today and the server's today are the
        // same day.
        AppSettings.getInstance(context()).setTimeZone("1:00");
        try {
            Frag a = Robolectric.buildActivity(Frag.class).setup().get();
            BarChart today = a.findViewById(R.id.detail_primary_chart);
            BarChart yesterday = a.findViewById(R.id.detail_secondary_chart);
            TextView play = a.findViewById(R.id.detail_play_text);
            // The wait covers both charts and the play total before anything is read.
            waitFor(() -> today.getData() != null && yesterday.getData() != null && play.getText().length() > 0);
            // a bar for every hour, each at its hour: today's readings at 06, 07, 08, 12; intensity 2 is play, 1 walk, 0 rest
            assertEquals(24, today.getData().getDataSetByIndex(0).getEntryCount());
            // Index 7 holds 860 steps, index 8 holds 40, and index 9, which has no reading, holds
            // 0, so empty hours get a zero bar rather than none.
            assertEquals(860f, today.getData().getDataSetByIndex(0).getEntryForIndex(7).getY(), 0f);
            assertEquals(40f, today.getData().getDataSetByIndex(0).getEntryForIndex(8).getY(), 0f);
            assertEquals(0f, today.getData().getDataSetByIndex(0).getEntryForIndex(9).getY(), 0f);
            // Bar colour follows the reading's intensity; the 860-step hour is play.
            assertEquals(context().getColor(R.color.color_activity_intensity_high),
                    today.getData().getDataSetByIndex(0).getColor(7));
            assertEquals(24, yesterday.getData().getDataSetByIndex(0).getEntryCount());
            // Totals count hours per intensity: 1 of play, 2 of walk and 1 of rest, matching
            // today's four readings.
            assertEquals("1 h", play.getText().toString());
            assertEquals("2 h", ((TextView) a.findViewById(R.id.detail_walk_text)).getText().toString());
            assertEquals("1 h", ((TextView) a.findViewById(R.id.detail_reset_text)).getText().toString());
            // Labels run one hour ahead of the index: bar 5 is the hour ending at 6am, and bar 23
            // the one ending at midnight.
            assertEquals("6am", label(today, 5));
            assertEquals("12am", label(today, 23)); // the hour ending at midnight

            // with the server's today on the 1st, the previous month's last bar is the day before (910 + 30 + 640 steps)
            Field start = server.getClass().getDeclaredField("startTime");
            // startTime is a private field on the server; it is moved to noon on the 1st of this
            // month, so the second chart holds the previous month.
            start.setAccessible(true);
            long now = start.getLong(server);
            start.set(server, LocalDate.now().withDayOfMonth(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            // Clearing both charts makes the wait below see only the month request's data.
            today.setData(null);
            yesterday.setData(null);
            a.findViewById(R.id.detail_month_radio).performClick();
            waitFor(() -> today.getData() != null && yesterday.getData() != null);
            IBarDataSet last = yesterday.getData().getDataSetByIndex(0);
            // The day before the 1st sums its three readings: 910 + 30 + 640 = 1580.
            assertEquals(910 + 30 + 640, last.getEntryForIndex(last.getEntryCount() - 1).getY(), 0f);
            // Puts the server's clock back before the next request.
            start.set(server, now);

            // Tapping the month radio again reloads with the restored clock.
            a.findViewById(R.id.detail_month_radio).performClick();
            assertEquals(text(R.string.graph_month_title), ((TextView) a.findViewById(R.id.detail_header_text)).getText().toString());
            // the month chart has one bar per day so far, today's (last) one the sum of its steps
            waitFor(() -> {
                IBarDataSet set = today.getData().getDataSetByIndex(0);
                // Today's bar must add the day's four readings: 120 + 860 + 40 + 530 = 1550.
                return set.getEntryForIndex(set.getEntryCount() - 1).getY() == 120 + 860 + 40 + 530;
            });
            // There is one bar per day up to today, so on the 17th there are 17 bars.
            assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH),
                    today.getData().getDataSetByIndex(0).getEntryCount());
            // Day labels are 1-based: bar 4 is day 5.
            assertEquals("5", label(today, 4));
        } finally {
            // Restores the phone's zone even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
