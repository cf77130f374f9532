/*
 * Tests the SMS device screens and the two local stores with no server call. Devices are added and
 * edited through SMSDeviceAdd, which is built from the intent SMSDeviceList starts; the list shows
 * saved changes once it is paused and resumed. SMSDevice sends a command through SmsManager or,
 * for sendtype 1, through an SMS-app intent. Either way the command is recorded in SmsRecordStore
 * under the device's IMEI, which SMSDeviceRecords lists.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.SMSDevice;
import com.fw.gps.lhyk.activity.SMSDeviceAdd;
import com.fw.gps.lhyk.activity.SMSDeviceList;
import com.fw.gps.lhyk.activity.SMSDeviceRecords;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.telephony.SmsManager;

import db.DeviceStore;
import db.SmsRecordStore;
import model.DeviceInfo;
import model.SmsRecord;

/** SMS devices (list, add, edit) and SMS commands and their records; then the two stores. */
public class SmsJobsTest extends AppTest {

    /** Runs the screen the intent names, fills the form and saves. */
    private void saveForm(Intent intent, String name, String imei, String mobile) {
        // The form is built from the intent the list started, so an edit intent arrives with its
        // device filled in.
        SMSDeviceAdd add = Robolectric.buildActivity(SMSDeviceAdd.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText(name);
        // A null imei leaves the IMEI field as the intent set it, as when an existing device is
        // edited.
        if (imei != null) ((EditText) add.findViewById(R.id.imei)).setText(imei);
        ((EditText) add.findViewById(R.id.mobile)).setText(mobile);
        add.findViewById(R.id.btn2).performClick();
        // btn2 saves, and a form that is finishing means the save was accepted.
        assertTrue(add.isFinishing());
    }

    private String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void smsDevicesAreAddedListedAndEdited() {
        ActivityController<SMSDeviceList> c = Robolectric.buildActivity(SMSDeviceList.class).setup();
        SMSDeviceList a = c.get();
        ListView list = a.findViewById(R.id.list);
        // The store holds no device at the start of this test.
        assertEquals(0, list.getAdapter().getCount());

        a.findViewById(R.id.add).performClick();
        saveForm(shadowOf(a).getNextStartedActivity(), "Boat", "358899050009999", "+31600009999");
        // Pausing and resuming makes the list reload, since the form saved from another screen.
        c.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Boat", row(list, 0, android.R.id.text1));

        // the same IMEI again is refused
        a.findViewById(R.id.add).performClick();
        SMSDeviceAdd again = Robolectric.buildActivity(SMSDeviceAdd.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) again.findViewById(R.id.name)).setText("Boat 2");
        ((EditText) again.findViewById(R.id.imei)).setText("358899050009999");
        ((EditText) again.findViewById(R.id.mobile)).setText("+31600000000");
        again.findViewById(R.id.btn2).performClick();
        // A duplicate IMEI keeps the form open and shows the exist_imei toast instead of saving.
        assertFalse(again.isFinishing());
        assertEquals(a.getString(R.string.exist_imei), ShadowToast.getTextOfLatestToast());

        // A long click on row 0 starts the edit form for that device.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        saveForm(edit, "Sailboat", null, "+31600001111");
        c.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sailboat", row(list, 0, android.R.id.text1));
        // The second line of the row shows the new mobile number.
        assertTrue(row(list, 0, android.R.id.text2).contains("+31600001111"));
    }

    @Test
    public void commandsAreSentAndRecorded() {
        // The SEND_SMS permission is granted so SMSDevice sends through SmsManager instead of
        // being refused.
        shadowOf((android.app.Application) context())
                .grantPermissions(Manifest.permission.SEND_SMS);
        DeviceInfo device = new DeviceInfo("Boat", "358899050009999", "+31600009999", 5);
        SMSDevice a = Robolectric.buildActivity(SMSDevice.class,
                new Intent(context(), SMSDevice.class).putExtra("device", device)).setup().get();
        ListView list = a.findViewById(R.id.list);
        // Finds the row whose adapter item equals the command's label.
        int where = indexOf(list, a.getString(R.string.query_terminal_position_command));
        list.performItemClick(null, where, where);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+31600009999", sms.getDestinationAddress());
        // The shadow SmsManager keeps the last text it sent: the device's number and the raw
        // command "where".
        assertEquals("where", sms.getText());

        a.findViewById(R.id.records).performClick();
        Intent records = shadowOf(a).getNextStartedActivity();
        SMSDeviceRecords r = Robolectric.buildActivity(SMSDeviceRecords.class, records).setup().get();
        ListView recordList = r.findViewById(R.id.list);
        assertEquals(1, recordList.getAdapter().getCount());
        // The record row shows the command's label, not the raw text that was sent.
        assertEquals(a.getString(R.string.query_terminal_position_command), row(recordList, 0, R.id.message));

        // sendtype 1 hands the command to the phone's SMS app
        device.sendtype = 1;
        // sendtype 1 makes the command go to the SMS app instead of SmsManager.
        SMSDevice b = Robolectric.buildActivity(SMSDevice.class,
                new Intent(context(), SMSDevice.class).putExtra("device", device)).setup().get();
        ListView list2 = b.findViewById(R.id.list);
        int reset = indexOf(list2, b.getString(R.string.reset_terminal_instruction));
        list2.performItemClick(null, reset, reset);
        Intent app = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, app.getAction());
        // The intent is ACTION_SENDTO to an smsto: URI of the device's number, with the reset
        // command "t" as sms_body.
        assertEquals("smsto:+31600009999", app.getData().toString());
        assertEquals("t", app.getStringExtra("sms_body"));
        // Two records for the IMEI: one from each screen, so the SMS-app route is recorded too.
        assertEquals(2, new SmsRecordStore(context()).getRecords("358899050009999").size());
    }

    private int indexOf(ListView list, String text) {
        // Compares each adapter item with the text; if nothing matches, an AssertionError names
        // the missing text.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i))) return i;
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void storesKeepDevicesAndRecordsPerImei() {
        DeviceStore devices = new DeviceStore(context());
        devices.addDevices(Arrays.asList(new DeviceInfo("A", "111", "+1", 5), new DeviceInfo("B", "222", "+2", 5)));
        assertTrue(devices.containsImei("222"));
        assertFalse(devices.containsImei("333"));
        // get(1) is B, because getDevices keeps insertion order.
        DeviceInfo b = devices.getDevices().get(1);
        b.mobile = "+22";
        // updateDevice changes only B; A keeps "+1".
        devices.updateDevice(b);
        assertEquals("+22", devices.getDevices().get(1).mobile);
        assertEquals("+1", devices.getDevices().get(0).mobile);

        SmsRecordStore records = new SmsRecordStore(context());
        records.addRecord("111", "where");
        records.addRecord("222", "RST");
        records.addRecord("111", "t");
        // getRecords returns only the given IMEI's records, newest first: "t" was added last and
        // comes before "where".
        List<SmsRecord> forA = records.getRecords("111");
        assertEquals(2, forA.size());
        assertEquals("t", forA.get(0).command);
        assertEquals("where", forA.get(1).command);
    }
}
