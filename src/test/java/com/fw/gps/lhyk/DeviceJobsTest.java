/*
 * Tests the device list screen and adding a device, as the signed-in user "demo" with the server's
 * five devices. Each test builds DeviceList or AddDevice, clicks its views, waits for the replies
 * that arrive from worker threads, and checks the screen's rows and toasts, AppSettings, and the
 * server's own device count. The list screen reads the devices that loginAs stored in AppSettings
 * and the Application, so signing in has to happen before any screen is built.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.AddDevice;
import com.fw.gps.lhyk.activity.DeviceList;
import com.fw.gps.lhyk.activity.Main;
import com.fw.gps.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device list (filter, select, delete, refresh) and adding a device. */
public class DeviceJobsTest extends AppTest {

    /**
     * Leaves AppSettings and the Application's device array filled, which DeviceList reads when it
     * is created.
     */
    @Before
    public void signIn() throws Exception {
        loginAs("demo");
    }

    static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        // Each row is built freshly through the adapter with no view to reuse, so the names read
        // are those the adapter would show now.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.deviceName)).getText().toString());
        return names;
    }

    /**
     * Asks the server directly, so a change must have reached it and not only the screen.
     */
    private int serverDeviceCount() throws Exception {
        return new JSONObject(call("GetDeviceList", "ID", "1", "PageNo", "1", "PageCount", "100", "TypeID", "0", "IsAll", "true"))
                .getJSONArray("arr").length();
    }

    @Test
    public void listFiltersSelectsDeletesAndRefreshes() throws Exception {
        DeviceList a = Robolectric.buildActivity(DeviceList.class).setup().get();
        ListView rows = a.findViewById(R.id.deviceListView);
        // All five of the server's devices show before any tab is picked.
        assertEquals(5, rows.getAdapter().getCount());

        a.findViewById(R.id.onlineTabButton).performClick();
        List<String> online = names(rows);
        a.findViewById(R.id.offlineTabButton).performClick();
        List<String> offline = names(rows);
        // Online and offline together must make up all five, so no device falls in both or
        // neither.
        assertEquals(5, online.size() + offline.size());
        assertTrue(online.contains("Rex") && online.contains("Scooter"));
        assertTrue(offline.contains("Family Car"));

        a.findViewById(R.id.allTabButton).performClick();
        // With the all tab shown again, position 2 is expected to be device 103.
        rows.performItemClick(null, 2, 2);
        assertEquals(103, AppSettings.getInstance(context()).getSelectedDevice());
        // Selecting a device sends this broadcast, so other screens can follow the choice.
        assertEquals("com.fw.gps.device", shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());

        int truck = names(rows).indexOf("Old Truck");
        // The long click is fired through the listener, as only it asks whether to delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, truck, truck);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes away only after the server confirms, so the count is awaited.
        waitFor(() -> rows.getAdapter().getCount() == 4);
        assertEquals(a.getString(R.string.deviceDeleted), ShadowToast.getTextOfLatestToast());
        assertFalse(names(rows).contains("Old Truck"));
        assertEquals(4, serverDeviceCount());

        // Renamed on the server behind the screen's back, so only a refresh can show the new name.
        call("UpdateDevice", "DeviceID", "101", "DeviceName", "Blue Car");
        a.findViewById(R.id.refreshButton).performClick();
        waitFor(() -> names(rows).contains("Blue Car"));
    }

    @Test
    public void deviceAddedFromTheListIsShown() throws Exception {
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        list.findViewById(R.id.addNewDevice).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        AddDevice add = Robolectric.buildActivity(AddDevice.class, request).setup().get();

        ((EditText) add.findViewById(R.id.password)).setText("111111");
        // Submitting with no IMEI must be refused before any request is sent.
        add.findViewById(R.id.button_submit).performClick();
        assertEquals(add.getString(R.string.invalid_imei), ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.imei)).setText("868120000000301");
        ((EditText) add.findViewById(R.id.name)).setText("Spare");
        add.findViewById(R.id.button_submit).performClick();
        // The screen finishes only after the server accepts the new device.
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.success_add_device), ShadowToast.getTextOfLatestToast());
        // RESULT_OK is what the list screen checks before loading again.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Robolectric does not pass results back by itself, so AddDevice's result is handed to the
        // list by hand.
        shadowOf(list).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView rows = list.findViewById(R.id.deviceListView);
        waitFor(() -> names(rows).contains("Spare"));
        // The server now holds six devices: the five it starts with plus the one added.
        assertEquals(6, serverDeviceCount());
    }

    @Test
    public void deviceAddedElsewhereOpensMain() throws Exception {
        // Started with no request from the list, so on success it opens Main instead of returning
        // a result.
        AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
        ((EditText) add.findViewById(R.id.imei)).setText("868120000000301");
        ((EditText) add.findViewById(R.id.password)).setText("111111");
        add.findViewById(R.id.button_submit).performClick();
        waitFor(add::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The device list stored in AppSettings must already hold the sixth device when Main
        // opens.
        assertEquals(6, new JSONObject(AppSettings.getInstance(context()).getDeviceListArray()).getJSONArray("arr").length());
    }
}
