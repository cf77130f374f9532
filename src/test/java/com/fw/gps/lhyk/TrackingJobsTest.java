/*
 * Drives the tracking, navigation and offline-map screens under Robolectric against the server and
 * helpers that AppTest provides (loginAs, call, waitFor). Each tracking test logs in and selects
 * the car first, then builds the screen and checks what it shows and the toast its commands end
 * in. Every tracking test pauses its screen in finally. The command-delay test also resets the
 * server's delay there, so neither carries past a failed wait.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.lhyk.activity.DeviceTracking;
import com.fw.gps.lhyk.activity.DeviceTrackingG;
import com.fw.gps.lhyk.activity.Navigation;
import com.fw.gps.lhyk.activity.OfflineMap;
import com.fw.gps.lhyk.activity.Web;
import com.fw.gps.util.AppSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tracking on the Baidu map, tracking on the Google map, nearby search, offline maps. */
public class TrackingJobsTest extends AppTest {

    /**
     * Device id the tracking tests select. The forged GetTracking request below sends the same id
     * as the string "101".
     */
    static final int CAR = 101;

    /**
     * Resolves string resources, so the asserts compare against the app's own texts rather than
     * fixed wording.
     */
    String text(int id) {
        return context().getString(id);
    }

    /**
     * Must run before a tracking screen is built, since the device id and name are only stored in
     * AppSettings here. The name "Family Car" reappears in the address text checked below.
     */
    void loginWithCar() throws Exception {
        loginAs("demo");
        AppSettings.getInstance(context()).setSelectedDevice(CAR);
        AppSettings.getInstance(context()).setSelectedDeviceName("Family Car");
    }

    @Test
    public void baiduTrackingShowsDeviceAndAnswersLocate() throws Exception {
        loginWithCar();
        ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class).setup();
        DeviceTracking a = c.get();
        try {
            // The car stands 60 m from Central Station, which the server names as its address.
            TextView address = a.findViewById(R.id.addressTextView);
            // The address line is the selected device name, a colon, then the address the server
            // returns, e.g. "Family Car:Central Station".
            waitFor(() -> address.getText().toString().equals("Family Car:Central Station"));
            TextView popup = a.findViewById(R.id.popupText);
            assertTrue(popup.getText().toString(),
                    popup.getText().toString().contains(text(R.string.tracking_fangxiang) + ":" + text(R.string.direction_east)));
            assertTrue(popup.getText().toString().startsWith("GPS "));

            // The status icon sends the locate command. The wait ends once the success text is the
            // latest toast.
            a.findViewById(R.id.statusIcon).performClick();
            waitFor(() -> text(R.string.send_command_success).equals(ShadowToast.getTextOfLatestToast()));

            // back from another screen the map paused on leaving is resumed and drawn again
            c.pause();
            MapView map = a.findViewById(R.id.mapView);
            // Clearing the flag just before resume means only an invalidate made during resume can
            // satisfy the assert.
            shadowOf(map).clearWasInvalidated();
            c.resume();
            assertTrue(shadowOf(map).wasInvalidated());
        } finally {
            c.pause();
        }
    }

    @Test
    public void googleTrackingShowsDeviceAndAnswersLocate() throws Exception {
        loginWithCar();
        ActivityController<DeviceTrackingG> c = Robolectric.buildActivity(DeviceTrackingG.class).setup();
        DeviceTrackingG a = c.get();
        try {
            List<GoogleMap> maps = new ArrayList<>();
            ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.the_map)).getMapAsync(maps::add);
            waitFor(() -> !maps.isEmpty() && !maps.get(0).getMarkers().isEmpty());
            Marker car = maps.get(0).getMarkers().get(0);
            assertTrue(car.getTitle(), car.getTitle().contains(text(R.string.course) + ":" + text(R.string.direction_east)));
            assertTrue(car.isInfoWindowShown());

            // a status without detail ("3", not "3-…"): the word and a space on the first line, no empty line
            ShadowLooper.idleMainLooper();
            // Takes the server's real GetTracking answer for device 101 and overrides only status
            // ("3") and status2 (3). It then feeds the answer straight to onResponse.
            a.onResponse("GetTracking", 0, new JSONObject(call("GetTracking", "DeviceID", "101", "TimeZones", "1:00"))
                    .put("status", "3").put("status2", 3).toString());
            ShadowLooper.idleMainLooper();
            assertTrue(car.getTitle(), car.getTitle().startsWith("GPS " + text(R.string.ignition) + " \n"));

            // On this screen the SOS command is expected to end with the msg_command_fail2 toast,
            // not the success toast.
            a.findViewById(R.id.sosIcon).performClick();
            waitFor(() -> text(R.string.msg_command_fail2).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            c.pause();
        }
    }

    @Test
    public void googleTrackingGivesUpAfterThreeUnansweredPolls() throws Exception {
        loginWithCar();
        // A 60000 ms answer delay keeps the server silent for the whole polling window. The delay
        // is set back to 0 in finally.
        server.setCommandAnswerDelay(60000);
        ActivityController<DeviceTrackingG> c = Robolectric.buildActivity(DeviceTrackingG.class).setup();
        try {
            c.get().findViewById(R.id.sosIcon).performClick();
            // Three polls 2 s apart, then the command is reported unanswered (not after the 50 s timeout).
            waitFor(() -> text(R.string.msg_command_timeout).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            c.pause();
            server.setCommandAnswerDelay(0);
        }
    }

    @Test
    public void nearbySearchOpensSearchPageAroundPhone() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3731);
        here.setLongitude(4.8926);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled and this last known fix, Navigation has a location to search around.
        // The URL is checked only for "location=52.373", which 52.3731 satisfies even if the app
        // rounds or trims the latitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Navigation a = Robolectric.buildActivity(Navigation.class).setup().get();
        // Waits only until Navigation has shown some toast, whatever its text, before the click.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        a.findViewById(R.id.btnHospital).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Web.class.getName(), open.getComponent().getClassName());
        assertEquals(text(R.string.Hospital), open.getStringExtra("title"));
        assertTrue(open.getStringExtra("url"), open.getStringExtra("url").contains(
                "query=" + text(R.string.Hospital) + "&location=52.373"));
    }

    @Test
    public void offlineMapDownloadsPausesAndRemovesCity() throws Exception {
        OfflineMap a = Robolectric.buildActivity(OfflineMap.class).setup().get();
        ListView cities = a.findViewById(R.id.city_list);
        ListView local = a.findViewById(R.id.download_list);
        // Reads the name from a fresh row view built by the adapter, so the test does not depend
        // on which rows the ListView has laid out.
        String city = ((TextView) cities.getAdapter().getView(0, null, cities).findViewById(R.id.city_name)).getText().toString();

        shadowOf(cities).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the city opens a dialog, and its positive button starts the download. After 2.5
        // s of main-looper time the row is expected at 40%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        a.findViewById(R.id.local_maps).performClick();
        // Rows are found by city title each time, because the local list can be rebuilt. The index
        // is recomputed after every idle.
        int row = rowOf(local, city);
        assertEquals("40%", ((TextView) local.getAdapter().getView(row, null, local).findViewById(R.id.ratio)).getText().toString());

        // Pausing stops the download where it is.
        Button start = local.getAdapter().getView(row, null, local).findViewById(R.id.start);
        // While the download runs the button reads "暂停". After the click and 3 s of idling, the
        // ratio must still be 40% and the button must read "开始".
        assertEquals("暂停", start.getText().toString());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        row = rowOf(local, city);
        assertEquals("40%", ((TextView) local.getAdapter().getView(row, null, local).findViewById(R.id.ratio)).getText().toString());
        assertEquals("开始", ((Button) local.getAdapter().getView(row, null, local).findViewById(R.id.start)).getText().toString());

        local.getAdapter().getView(row, null, local).findViewById(R.id.remove).performClick();
        // After removal no row carries the city's title, so rowOf gives -1.
        assertEquals(-1, rowOf(local, city));
    }

    /**
     * Linear scan that builds each row's view from the adapter and compares its title text
     * exactly. It returns the first match, or -1 when the list is empty or has no match.
     */
    static int rowOf(ListView list, String city) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString().equals(city))
                return i;
        return -1;
    }
}
