/*
 * Robolectric tests of the alarm lists and the background notice worker, run as demo against the
 * server. Races are staged by holding the server's monitor: inside a synchronized (server) block
 * the screen acts while the replies wait, so a refresh, a filter or a second search lands before
 * the first answer does. settle then gives late replies time to arrive, so a page shown twice
 * would be counted, and serverAlarms reads the count left on the server. Real spinner selection is
 * turned on before each test and cleared after it.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fw.gps.lhyk.activity.DeviceMessage;
import com.fw.gps.lhyk.activity.DeviceMessagePoint;
import com.fw.gps.lhyk.activity.Main;
import com.fw.gps.lhyk.activity.Message;
import com.fw.gps.lhyk.work.NoticeWorker;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import r1.AccountStore;

/** The account's alarms, a device's alarms and one on the map, alarm notifications. */
public class AlarmJobsTest extends AppTest {

    @Before
    public void signIn() throws Exception {
        loginAs("demo");
        // a spinner reports a new selection once, at its next layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinners() {
        // Cleared so other tests keep Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Lets late replies in, so rows requested twice would show. */
    private void settle() throws Exception {
        // Ten rounds of a 50 ms sleep and a main-looper idle: about half a second for late replies
        // to be posted and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    /**
     * resSize of one 100-row page from GetWarnList2022; the tests use it as the number of alarms
     * left on the server.
     */
    private int serverAlarms() throws Exception {
        return new JSONObject(call("GetWarnList2022", "ID", "1", "TypeID", "0", "PageNo", "1", "PageCount", "100",
                "SelDeviceID", "0", "SelWarnID", "0")).getInt("resSize");
    }

    private void longPressAndChoose(ListView list, int position, int item) {
        // Calls the long-click listener directly; it must return true, and then the given item of
        // the menu dialog it opened is chosen.
        assertTrue("long press consumed", list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private String warnOf(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void accountAlarmsPageFilterDeleteAndClear() throws Exception {
        for (int i = 0; i < 30; i++) server.addAlarm(101, 2);
        Message a;
        synchronized (server) { // the first page's reply waits until the screen is laid out
            a = Robolectric.buildActivity(Message.class).setup().get();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        ListView list = a.findViewById(R.id.list);
        // Waiting for at least 30, then settling and asserting exactly 30, catches a first page
        // that was requested twice.
        waitFor(() -> list.getAdapter().getCount() >= 30);
        settle();
        assertEquals(30, list.getAdapter().getCount());

        // scrolled to the end, the next page is loaded
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(list);
        // First visible 20, 10 visible and 30 in all puts the last row on screen; the idle state
        // then asks for the next page.
        scroll.onScroll(list, 20, 10, 30);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 36 is the server's whole list: the 30 added plus six it already held, as the 35 left
        // after one delete confirms.
        waitFor(() -> list.getAdapter().getCount() == 36);
        assertFalse("volume keys reach the system", a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        synchronized (server) { // refreshed, then filtered before the refreshed page arrives
            a.findViewById(R.id.buttonRefresh).performClick();
            assertEquals(0, list.getCount());
            ((Spinner) a.findViewById(R.id.spinnerWarn)).setSelection(3); // low battery voltage: type 3
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        waitFor(() -> list.getAdapter().getCount() >= 1);
        settle();
        // Only the filtered reply may fill the list: one row, not the refreshed page and not both.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rex", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

        // Menu item 0 deletes this one alarm, taking the server from 36 to 35.
        longPressAndChoose(list, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(35, serverAlarms());

        ((Spinner) a.findViewById(R.id.spinnerWarn)).setSelection(0);
        // All types again brings back a first page of 30.
        waitFor(() -> list.getAdapter().getCount() == 30);
        // Menu item 1 clears everything after the confirm dialog, leaving the server with 0.
        longPressAndChoose(list, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, serverAlarms());
    }

    @Test
    public void deviceAlarmsAndOneOnTheMap() throws Exception {
        DeviceMessage a;
        synchronized (server) { // the first page's reply waits until the screen is laid out
            a = Robolectric.buildActivity(DeviceMessage.class).setup().get();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        ListView list = a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() >= 3);
        settle();
        assertEquals(3, list.getAdapter().getCount()); // Family Car's three alarms, once each
        // Three distinct message texts show that no row is a repeat.
        Set<String> warns = new HashSet<>();
        for (int i = 0; i < 3; i++)
            warns.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message)).getText().toString());
        assertEquals(3, warns.size());
        String first = warnOf(list, 0, R.id.message);

        list.performItemClick(null, 0, 0);
        // A tap opens DeviceMessagePoint with the alarm's position as string extras.
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceMessagePoint.class.getName(), map.getComponent().getClassName());
        assertEquals(52.3665, Double.parseDouble(map.getStringExtra("lat")), 1e-6);
        DeviceMessagePoint point = Robolectric.buildActivity(DeviceMessagePoint.class, map).setup().get();
        String info = ((TextView) point.findViewById(R.id.infoName)).getText().toString();
        assertTrue(info, info.startsWith("Family Car\nOverspeed alarm "));

        synchronized (server) { // the second row is cleared; the first is long-pressed before the reply
            longPressAndChoose(list, 1, 0);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().cancel();
        }
        // Two rows remain and row 0 is still the first alarm, so the cancelled long press deleted
        // nothing.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The server's six alarms less the one deleted.
        assertEquals(5, serverAlarms());
        assertEquals(first, warnOf(list, 0, R.id.message));

        synchronized (server) { // searched again while the first search is on its way
            // Each search empties the list at once; only the last one's two rows may show after
            // settling, not four.
            a.findViewById(R.id.search).performClick();
            assertEquals(0, list.getCount());
            a.findViewById(R.id.search).performClick();
        }
        waitFor(() -> list.getAdapter().getCount() >= 2);
        settle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void newAlarmIsNotifiedUntilStopped() throws Exception {
        server.addAlarm(101, 1);
        // Schedules the periodic worker; its first run posts one notification for the alarm just
        // added, titled with device name and alarm type.
        AccountStore.getInstance(context()).start();
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Family Car: SOS alarm", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(nm.getNotificationChannel("Notification_Sound_Vibration"));
        assertEquals(Main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        OneTimeWorkRequest next = OneTimeWorkRequest.from(NoticeWorker.class); // a new worker, as every period makes
        WorkManager wm = WorkManager.getInstance(context());
        wm.enqueue(next);
        // Waits for this one-off run to succeed; get() may throw checked exceptions, which are
        // rethrown unchecked inside the lambda.
        waitFor(() -> {
            try {
                return wm.getWorkInfoById(next.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        settle();
        // Still none after the second run: an alarm already notified is not shown again.
        assertEquals("the same alarm notified again", 0, shadowOf(nm).getAllNotifications().size());

        // stop() cancels by WORK_NAME, seen as CANCELLED on the unique work's first info.
        AccountStore.getInstance(context()).stop();
        waitFor(() -> {
            try {
                return wm.getWorkInfosForUniqueWork(AccountStore.WORK_NAME).get().get(0).getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
