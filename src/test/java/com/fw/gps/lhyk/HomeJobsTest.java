/*
 * Checks three things: Main's tab wiring and device picking, how Home reacts when the server
 * refuses its licence check, and how Home's menu changes with the selected device's model. menu
 * and collect scrape Home's menu labels in view order. startedLogin drains Home's started intents
 * looking for Login. Every test logs in as demo first and relies on Family Car, device 101, being
 * selected afterwards.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.DeviceList;
import com.fw.gps.lhyk.activity.DeviceTracking;
import com.fw.gps.lhyk.activity.Home;
import com.fw.gps.lhyk.activity.Login;
import com.fw.gps.lhyk.activity.Main;
import com.fw.gps.lhyk.activity.UserInfo;
import com.fw.gps.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The main tabs; Home, whose licence check (ValidAppLogin, always refused) ends it within
 * its first replies, so its alarm bar and pay and hire notices, which race that refusal, are not
 * asserted; its first status line is; then Home's menu per device model.
 */
public class HomeJobsTest extends AppTest {

    /** The texts of Home's menu cells, page 1 then page 2. */
    static List<String> menu(Home home) {
        List<String> texts = new ArrayList<>();
        collect(home.findViewById(R.id.home_flipper), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Button is a TextView subclass, so it is excluded explicitly, and empty labels are
        // skipped. The walk is parent-first in child order.
        if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    private Intent startedLogin(Home home) {
        // Consumes every started intent up to the first Login one, so later reads see only what
        // follows it; returns null once the queue runs dry.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            if (Login.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void mainTabsAndPickingADeviceReturnsHome() throws Exception {
        loginAs("demo");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Robolectric's TabHost keeps the tabs' specs without starting them
        TabHost tabs = main.getTabHost();
        // Tag i must lead to screens[i]; each tab's intent target is compared by class name.
        String[] tags = {"tab_home", "tab_list", "tab_monitoring", "tab_message"};
        Class<?>[] screens = {Home.class, DeviceList.class, DeviceTracking.class, com.fw.gps.lhyk.activity.Message.class};
        for (int i = 0; i < tags.length; i++) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(tags[i]));
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }

        // Switching the tab does not start DeviceList under Robolectric, so the list is built
        // separately.
        tabs.setCurrentTab(1);
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        ListView rows = list.findViewById(R.id.deviceListView);
        // The first row's status joins the stopped label with the stop time the server reports,
        // here 26 minutes.
        assertEquals(list.getString(R.string.stopped) + " 26 min",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.status)).getText().toString());
        // Clicking row 1 selects device 102 and sends Main back to tab 0, Home.
        rows.performItemClick(null, 1, 1);
        waitFor(() -> tabs.getCurrentTab() == 0);
        assertEquals(102, AppSettings.getInstance(context()).getSelectedDevice());
        assertEquals("Rex", AppSettings.getInstance(context()).getSelectedDeviceName());
    }

    @Test
    public void licenceRefusalSendsHomeBackToLogin() throws Exception {
        loginAs("demo");
        Home home;
        synchronized (server) { // the server answers nothing until Home's first status poll has gone out with the key
            home = Robolectric.buildActivity(Home.class).setup().get();
            // The sleep gives Home's background request time to go out, and idling runs what Home
            // queued. Both happen while the lock still holds replies back.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
        TextView status = home.findViewById(R.id.home_status_text);
        // Waits for both the refusal finishing Home and the status line growing past the bare
        // device name, because the two replies can arrive in either order.
        waitFor(() -> home.isFinishing() && status.getText().length() > "Family Car".length());
        assertEquals("Family Car " + home.getString(R.string.str_stop) + " 26 min", status.getText().toString());
        assertTrue(menu(home).contains(home.getString(R.string.str_home_shop)));
        assertTrue(startedLogin(home) != null);
        // The refusal clears the stored key and the remember flag, so a later Login stays open
        // instead of moving on.
        assertEquals("", AppSettings.getInstance(context()).getKey2018());
        assertFalse(AppSettings.getInstance(context()).isLoginRemember());
        assertFalse("Login bounces back to Main", LoginJobsTest.open().isFinishing());
        // the status reply's FAQ address opens in UserInfo's FAQ
        UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
        // The FAQ address kept from the status reply is handed to the started screen as its url
        // extra.
        info.findViewById(R.id.faq).performClick();
        assertEquals("http://www.gpsserver.example/faq.html", shadowOf(info).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void menuFollowsTheDeviceModel() throws Exception {
        loginAs("demo");
        // Device 101 is selected after login; its menu has the car instrument but not pet search,
        // and both models keep user info.
        Home car = Robolectric.buildActivity(Home.class).setup().get();
        List<String> carMenu = menu(car);
        assertTrue(carMenu.contains(car.getString(R.string.str_home_car_instrument)));
        assertFalse(carMenu.contains(car.getString(R.string.str_home_seekpets)));
        assertTrue(carMenu.contains(car.getString(R.string.str_home_userinfo)));

        AppSettings.getInstance(context()).setSelectedDevice(102); // Rex, model 302: a pet tracker
        Home pet = Robolectric.buildActivity(Home.class).setup().get();
        List<String> petMenu = menu(pet);
        assertFalse(petMenu.contains(pet.getString(R.string.str_home_car_instrument)));
        assertTrue(petMenu.contains(pet.getString(R.string.str_home_seekpets)));
        // The pet model shows the Frag activity entry where the car had its instrument.
        assertTrue(petMenu.contains(pet.getString(R.string.str_home_frag)));
    }
}
