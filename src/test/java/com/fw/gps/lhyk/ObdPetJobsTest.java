/*
 * Drives the OBD screens of car device 101 and the find-me screen of pet device 102 against the
 * test server, and asserts what each screen shows once its replies arrive. Each test first logs in
 * through loginAs and stores the selected device and its name in AppSettings before any screen is
 * built. The dashboard test then follows the dashboard's buttons: the intent each click starts is
 * taken from the dashboard's shadow and built into the next screen (check, live data, trips,
 * history map), and waitFor polls until the asynchronous reply is on screen. One test changes the
 * default time zone, and phoneZoneBack restores it after every test.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.CalendarView;
import com.fw.gps.lhyk.activity.DataFlow;
import com.fw.gps.lhyk.activity.DeviceHistoryView;
import com.fw.gps.lhyk.activity.InstrumentDisplay;
import com.fw.gps.lhyk.activity.OBD;
import com.fw.gps.lhyk.activity.Seekpets;
import com.fw.gps.lhyk.activity.TravelReport;
import com.fw.gps.util.AppSettings;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** OBD dashboard, health check, live data and trips; the pet's find-me switches. */
public class ObdPetJobsTest extends AppTest {

    /**
     * Device IDs that the server holds as the car and the pet; loginWith selects one of them
     * before a screen is built.
     */
    static final int CAR = 101;
    static final int PET = 102;

    /**
     * Captured when the class loads, before any test changes the default zone, so phoneZoneBack
     * can put the phone's own zone back.
     */
    static final TimeZone PHONE_ZONE = TimeZone.getDefault();

    /**
     * Runs after every test, whether it passed or failed, so the zone set by
     * dashboardCheckLiveDataAndTrips never reaches later tests that format times.
     */
    @After
    public void phoneZoneBack() {
        TimeZone.setDefault(PHONE_ZONE);
    }

    /**
     * Must run before the screen under test is built: that screen loads its data for the device
     * and name stored here.
     */
    void loginWith(int device, String name) throws Exception {
        loginAs("demo");
        AppSettings.getInstance(context()).setSelectedDevice(device);
        AppSettings.getInstance(context()).setSelectedDeviceName(name);
    }

    /**
     * Reads the current text of a view by ID; it throws if the ID is missing from the layout or
     * names a view that is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first Spinner, used to reach the spinner inside
     * an AlertDialog's custom view without knowing its ID. It returns null when the tree holds
     * none, and a caller's getSelectedItemPosition would then throw.
     */
    static Spinner spinnerIn(View v) {
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner s = spinnerIn(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void dashboardCheckLiveDataAndTrips() throws Exception {
        // phone and account on a zone where it is about noon, so the trip (62 to 20 minutes ago) is not cut at midnight
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        // The offset above is 12 minus the current UTC hour. At 15:40 UTC it is -3 hours, so local
        // time is 12:40 and 62 minutes back (11:38) still falls on the same date.
        loginWith(CAR, "Family Car");
        InstrumentDisplay dash = Robolectric.buildActivity(InstrumentDisplay.class).setup().get();
        // Waits until the second speed field shows the server's value, which means the first
        // GetOBDIndex reply has been handled; the next two assertions read that same reply.
        waitFor(() -> text(dash, R.id.tvSpeed2).equals("820"));
        assertEquals("0", text(dash, R.id.tvSpeed1));
        assertEquals(context().getString(R.string.string_unit_kmh), text(dash, R.id.titleText));
        // a speed that is not a number shows as received; an empty voltage stops nothing
        dash.onResponse("GetOBDIndex", 1, new JSONObject(call("GetOBDIndex", "DeviceID", "101")).put("cs", "--").toString());
        // The reply is fetched from the server again, changed in one field and fed straight into
        // onResponse. Only that field differs from a real reply, so the check isolates how it is
        // shown.
        assertEquals("--", text(dash, R.id.tvSpeed1));
        dash.onResponse("GetOBDIndex", 1, new JSONObject(call("GetOBDIndex", "DeviceID", "101")).put("dpdy", "").toString());
        // With "dpdy" emptied the speed field reads "0" again, so the rest of that reply was still
        // applied.
        assertEquals("0", text(dash, R.id.tvSpeed1));

        // Robolectric does not launch started activities itself. The intent the click started is
        // taken from the dashboard's shadow and built into the check screen.
        dash.findViewById(R.id.obdButton).performClick();
        OBD check = Robolectric.buildActivity(OBD.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        waitFor(() -> text(check, R.id.tvStatus).equals(context().getString(R.string.checkfinished)));
        // The score is the number followed by the score string, e.g. "85" plus R.string.score.
        assertEquals("85" + context().getString(R.string.score), text(check, R.id.tvScore));
        assertEquals("3", text(check, R.id.tvFaultCount));
        assertEquals(4, ((ListView) check.findViewById(R.id.listView1)).getAdapter().getCount());
        check.finish();

        dash.findViewById(R.id.dataButton).performClick();
        DataFlow data = Robolectric.buildActivity(DataFlow.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        // The live data screen has loaded once the VIN appears; the readings below carry their
        // units: "km", "V" and "%".
        waitFor(() -> text(data, R.id.vinText).equals("WVWZZZ1KZAW000101"));
        assertEquals("48211km", text(data, R.id.totalMileageText));
        assertEquals("13.9V", text(data, R.id.voltageText));
        assertEquals("62%", text(data, R.id.fuelLevelText));
        data.finish();

        dash.findViewById(R.id.routeButton).performClick();
        TravelReport trips = Robolectric.buildActivity(TravelReport.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        ListView list = trips.findViewById(R.id.list_view);
        // the car's history holds one trip: it moved off an hour ago (62 min) and stopped 20 minutes ago; its day is picked
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 62 * 60000L));
        trips.findViewById(R.id.date).performClick();
        // The date button opens CalendarView for a result. The test answers it directly with
        // receiveResult, so the picker screen itself is never built.
        Intent pick = shadowOf(trips).getNextStartedActivityForResult().intent;
        assertEquals(CalendarView.class.getName(), pick.getComponent().getClassName());
        shadowOf(trips).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("Date", day));
        waitFor(() -> list.getAdapter().getCount() == 1);
        View first = list.getAdapter().getView(0, null, list);
        // The row reads the driving label, then ":42" and the minutes unit (62 minus 20 minutes),
        // then the distance "3.2KM".
        assertEquals(context().getString(R.string.text_driving) + ":42" + context().getString(R.string.m) + " 3.2KM",
                ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.start_info)).getText().toString().endsWith("Vondelpark"));
        assertTrue(((TextView) first.findViewById(R.id.end_info)).getText().toString().endsWith("Central Station"));

        // the trip plays its track on the history map
        first.findViewById(R.id.row_layout).performClick();
        Intent open = shadowOf(trips).getNextStartedActivity();
        // The history intent's "start" extra begins with the picked day and a space, so it is a
        // time on that day.
        assertTrue(open.getStringExtra("start").startsWith(day + " "));
        DeviceHistoryView history = Robolectric.buildActivity(DeviceHistoryView.class, open).setup().get();
        // The track's seek bar reaches a max of 5 only after the history reply is loaded, so the
        // test waits for it.
        waitFor(() -> ((SeekBar) history.findViewById(R.id.sk_track_history)).getMax() == 5);

        // After a yes_day click the list reloads empty. The test waits for a count of 0 because
        // the reply comes in asynchronously.
        trips.findViewById(R.id.yes_day).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);

        // a trip without its last OBD values, then an item without obdData: the trip read before it is listed
        trips.onResponse("GetOBDHistory", 0, "{\"Code\":1,\"arr\":[{\"id\":1,\"startTime\":\"08:15\",\"endTime\":\"08:40\","
                + "\"startAddress\":\"A\",\"endAddress\":\"B\",\"obdData\":\"7.7-50-0.3-3.2-25----\"},{\"id\":2}]}");
        // The first item's obdData is dash-separated and its last values are empty; the second
        // item has no obdData. Only the first is listed.
        assertEquals(1, list.getCount());
        // The eighth value slot shows empty text for the missing value.
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.value8)).getText().toString());
    }

    @Test
    public void liveDataMileageInMiles() throws Exception {
        loginWith(CAR, "Family Car");
        AppSettings.getInstance(context()).setVelocityUnit(1);
        // Only create() has run, so the mileage label can be checked before any reply: it holds
        // just the miles unit.
        ActivityController<DataFlow> screen = Robolectric.buildActivity(DataFlow.class).create();
        DataFlow data = screen.get();
        assertEquals(context().getString(R.string.miles), text(data, R.id.totalMileageText));
        // The readings are awaited only after start().resume(); waitFor then waits for the VIN.
        screen.start().resume();
        waitFor(() -> text(data, R.id.vinText).length() > 0);
        // In miles the figures get two decimals and the miles string: 48211 km, shown in the other
        // test, times about 0.6214 gives 29956.93.
        assertEquals("29956.93" + context().getString(R.string.miles), text(data, R.id.totalMileageText));
        assertEquals("254.76" + context().getString(R.string.miles), text(data, R.id.tripMileageText));

        // a device without OBD readings: the first reply carries state, every reading shows zero
        AppSettings.getInstance(context()).setSelectedDevice(103);
        // Device 103 has no OBD readings, so every field shows zero, in miles here too.
        DataFlow none = Robolectric.buildActivity(DataFlow.class).setup().get();
        waitFor(() -> text(none, R.id.fuelLevelText).equals("0%"));
        assertEquals("0" + context().getString(R.string.miles), text(none, R.id.tripMileageText));
    }

    @Test
    public void petSoundSwitchIsSentAndKept() throws Exception {
        loginWith(PET, "Rex");
        Seekpets pet = Robolectric.buildActivity(Seekpets.class).setup().get();
        // The loading dialog shown during setup is captured first, because a later dialog would
        // replace it as the latest. Its dismissal marks the device settings as loaded.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());

        pet.findViewById(R.id.light2).performClick();
        AlertDialog light = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The light2 dialog's spinner starts at position 1, taken from the loaded settings.
        assertEquals(1, spinnerIn(light.getWindow().getDecorView()).getSelectedItemPosition());
        light.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        pet.findViewById(R.id.voice1).performClick();
        AlertDialog sound = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Spinner onOff = spinnerIn(sound.getWindow().getDecorView());
        // The sound spinner starts at 0. Choosing 1 and pressing OK sends the setting, which the
        // set_command_sent toast confirms.
        assertEquals(0, onOff.getSelectedItemPosition());
        onOff.setSelection(1);
        sound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> context().getString(R.string.set_command_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The server now stores SOUDSWITCH as "1", so the choice was sent and not only shown.
        assertEquals("1", new JSONObject(call("GetDeviceSetInfo", "DeviceID", String.valueOf(PET))).getString("SOUDSWITCH"));

        // A fresh Seekpets loads the settings again from the server. The voice3 dialog at position
        // 1 shows that the change was kept there.
        Seekpets again = Robolectric.buildActivity(Seekpets.class).setup().get();
        Dialog reload = ShadowDialog.getLatestDialog();
        waitFor(() -> !reload.isShowing());
        again.findViewById(R.id.voice3).performClick();
        assertEquals(1, spinnerIn(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).getSelectedItemPosition());
    }
}
