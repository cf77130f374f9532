/*
 * Drives the history and geofence screens under Robolectric after logging in as demo with device
 * 101 selected. Each result is checked both on screen and against what the server reports back
 * through call. The history test builds the query window from the date and time fields and lets
 * DeviceHistory start DeviceHistoryView. It then sends the same request itself to learn how many
 * points the view must show. In the fence tests, each switch, add and delete step changes the list
 * that fences reads, so which index an assertion reads depends on the steps before it.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.DeviceHistory;
import com.fw.gps.lhyk.activity.DeviceHistoryView;
import com.fw.gps.lhyk.activity.DeviceZone;
import com.fw.gps.lhyk.activity.DeviceZonePoint;
import com.fw.gps.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** History query and playback, geofences. */
public class HistoryZoneJobsTest extends AppTest {

    /**
     * The device every test here selects; both the fence and the history requests send it as
     * DeviceID.
     */
    static final int CAR = 101;

    /** The first shown TextView whose text contains the given part, or null. */
    static TextView findText(View v, String part) {
        // Searches depth-first, parent before children, so a matching TextView is returned before
        // its subtree is searched. Among several matches, the first one in child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, so the row reflects
        // the adapter's current data rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    JSONArray fences() throws Exception {
        // Reads the stored fences straight from the server, bypassing the screens, so saves and
        // deletes are checked where they land.
        return new JSONObject(call("GetGeofence", "DeviceID", String.valueOf(CAR), "TimeZones", "1:00", "MapType", "Baidu"))
                .getJSONArray("geofences");
    }

    void loginWithCar() throws Exception {
        loginAs("demo");
        // The name set here is the text that findText later looks for in the history bubble.
        AppSettings.getInstance(context()).setSelectedDevice(CAR);
        AppSettings.getInstance(context()).setSelectedDeviceName("Family Car");
    }

    @Test
    public void historyOfTodayIsPlayedBack() throws Exception {
        loginWithCar();
        DeviceHistory query = Robolectric.buildActivity(DeviceHistory.class).setup().get();
        // Rebuilds the window the screen sends: seconds 00 at the start and 59 at the end, so
        // 08:00 to 09:30 covers 08:00:00 through 09:30:59.
        String start = ((EditText) query.findViewById(R.id.editStartDate)).getText() + " "
                + ((EditText) query.findViewById(R.id.editStartTime)).getText() + ":00";
        String end = ((EditText) query.findViewById(R.id.editEndDate)).getText() + " "
                + ((EditText) query.findViewById(R.id.editEndTime)).getText() + ":59";
        query.findViewById(R.id.buttonQuery).performClick();
        // The started intent is waited for rather than read at once, because the query completes
        // after the click returns.
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        Intent open = shadowOf(query).getNextStartedActivity();
        assertEquals(DeviceHistoryView.class.getName(), open.getComponent().getClassName());

        // Repeats the screen's request with the same parameters and picks the endpoint by
        // isNewAPI. Its point count must match the view's, or the seek-bar wait never ends.
        JSONArray history = new JSONObject(call(AppSettings.getInstance(context()).isNewAPI() ? "GetDevicesHistory2018" : "GetDevicesHistory",
                "DeviceID", String.valueOf(CAR), "StartTime", start, "EndTime", end, "TimeZones",
                AppSettings.getInstance(context()).getTimeZone(), "ShowLBS", "0", "MapType", "Baidu", "SelectCount", "10000"))
                .getJSONArray("devices");
        int points = history.length();
        DeviceHistoryView view = Robolectric.buildActivity(DeviceHistoryView.class, open).setup().get();
        SeekBar track = view.findViewById(R.id.sk_track_history);
        // The bar's maximum is an index, so a track of n points gives n - 1; the bubble only
        // appears once the track is drawn.
        waitFor(() -> track.getMax() == points - 1 && findText(view.getWindow().getDecorView(), "Family Car") != null);
        assertTrue(findText(view.getWindow().getDecorView(), "Family Car").getText().toString()
                .contains(context().getString(R.string.st_total_mileage)));

        ((CheckBox) view.findViewById(R.id.cb_play)).setChecked(true);
        // Playback unchecks the box itself when it reaches the end. The bar then sits on the last
        // index, and the bubble shows that point's pt value.
        waitFor(() -> !((CheckBox) view.findViewById(R.id.cb_play)).isChecked());
        assertEquals(points - 1, track.getProgress());
        String bubble = findText(view.getWindow().getDecorView(), "Family Car").getText().toString();
        assertTrue(bubble, bubble.contains(history.getJSONObject(points - 1).getString("pt")));
        assertTrue(track.isEnabled());

        // a track of 101 points leaves the bar's maximum at 100: its first point is shown all the same
        JSONArray longer = new JSONArray();
        // Cycles the reply's points to reach 101 entries; with a 40-point reply, entry 100 is
        // point 20. An empty reply would make the modulo throw.
        for (int i = 0; i < 101; i++) longer.put(history.getJSONObject(i % points));
        // The second view is expected to take its track from brand without asking the server, so
        // this reply alone sets its length.
        AppSettings.getInstance(context()).brand = new JSONObject().put("state", 0).put("devices", longer).toString();
        DeviceHistoryView second = Robolectric.buildActivity(DeviceHistoryView.class, open).setup().get();
        waitFor(() -> findText(second.getWindow().getDecorView(), "Family Car") != null);
        assertEquals(100, ((SeekBar) second.findViewById(R.id.sk_track_history)).getMax());
    }

    @Test
    public void fencesAreListedSwitchedAddedAndDeleted() throws Exception {
        loginWithCar();
        DeviceZone zone = Robolectric.buildActivity(DeviceZone.class).setup().get();
        ListView list = zone.findViewById(R.id.listview);
        // The server starts with one fence, Home, with its leave alarm on.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View home = row(list, 0);
        assertEquals("Home", ((TextView) home.findViewById(R.id.area_name)).getText().toString());
        assertTrue(((CheckBox) home.findViewById(R.id.checkbox)).isChecked());

        // switch the leave alarm off
        ((CheckBox) home.findViewById(R.id.checkbox)).setChecked(false);
        // The server is read only after the success toast, so the check does not race the switch
        // request.
        waitFor(() -> context().getString(R.string.outofboundnotificationsucceed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", fences().getJSONObject(0).getString("isAlarm"));

        // add one on the map: its centre and the seek-bar radius are saved
        zone.findViewById(R.id.addlocation).performClick();
        // The add button starts DeviceZonePoint directly, so its intent is ready without waiting.
        Intent add = shadowOf(zone).getNextStartedActivity();
        DeviceZonePoint point = Robolectric.buildActivity(DeviceZonePoint.class, add).setup().get();
        ((EditText) point.findViewById(R.id.name_edt)).setText("School");
        ((SeekBar) point.findViewById(R.id.seekBar1)).setProgress(4);
        point.findViewById(R.id.save_geofence_btn).performClick();
        waitFor(point::isFinishing);
        // A new fence is appended after Home at index 1, with its alarm on; result code 1 is what
        // DeviceZone is given below.
        assertEquals(1, shadowOf(point).getResultCode());
        JSONObject school = fences().getJSONObject(1);
        assertEquals("School", school.getString("fenceName"));
        // Slider step 4 is saved as 500 m here, and step 3 as 400 m in the editor test.
        assertEquals(500.0, Double.parseDouble(school.getString("radius")), 0);
        assertEquals("1", school.getString("isAlarm"));

        // back in the list, the new fence shows; delete Home after confirming
        shadowOf(zone).receiveResult(add, 1, null);
        // Delivering the result makes DeviceZone reload, now listing both Home and School.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is still Home; its delete only goes out after the dialog's positive button.
        row(list, 0).findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(context().getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("School", fences().getJSONObject(0).getString("fenceName"));
        // Once Home is deleted, School moves to index 0 and nothing follows it.
        assertFalse(fences().length() > 1);
    }

    @Test
    public void fenceEditorOpensOnTheStoredFence() throws Exception {
        loginWithCar();
        DeviceZone zone = Robolectric.buildActivity(DeviceZone.class).setup().get();
        ListView list = zone.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The edit intent carries the stored fence, so the editor opens on Home's name and slider
        // step 2.
        row(list, 0).findViewById(R.id.button_edit).performClick();
        Intent edit = shadowOf(zone).getNextStartedActivity();
        DeviceZonePoint point = Robolectric.buildActivity(DeviceZonePoint.class, edit).setup().get();
        assertEquals("Home", ((EditText) point.findViewById(R.id.name_edt)).getText().toString());
        assertEquals(2, ((SeekBar) point.findViewById(R.id.seekBar1)).getProgress());
        ((SeekBar) point.findViewById(R.id.seekBar1)).setProgress(3);
        point.findViewById(R.id.save_geofence_btn).performClick();
        waitFor(point::isFinishing);
        JSONObject home = fences().getJSONObject(0);
        // saved back at the same centre (the map opened there) with the new radius
        assertEquals(52.358, Double.parseDouble(home.getString("lat")), 1e-5);
        assertEquals(4.8686, Double.parseDouble(home.getString("lng")), 1e-5);
        // Moving the slider from step 2 to 3 changes the stored radius to 400 m.
        assertEquals(400.0, Double.parseDouble(home.getString("radius")), 0);
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        // One degree along the equator on a sphere of radius 6378137 m is 111319.49 m, so the 0.5
        // tolerance pins that radius. Identical points give exactly 0.
        assertEquals(111319.5, DeviceHistoryView.distance(0, 0, 1, 0), 0.5);
        assertEquals(0, DeviceHistoryView.distance(52.3, 4.9, 52.3, 4.9), 0);
    }
}
