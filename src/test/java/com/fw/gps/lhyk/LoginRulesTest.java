package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fw.gps.lhyk.activity.Login;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.DirectionIconHelper;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Rules the login and account screens rest on: WebServiceClient, AppSettings defaults, Login's reply branches, units, directions. */
public class LoginRulesTest extends AppTest {


    /** Sends one request through WebServiceClient and returns what its listener got (a lone NUL character stands for no call yet). */
    String request(Activity activity, String method, Object... keysAndValues) {
        final AtomicReference<String> reply = new AtomicReference<String>("\u0000");
        WebServiceClient client = new WebServiceClient(activity, 0, true, method);
        client.addListener(new WebServiceClient.ResponseListener() {
            public void onResponse(String m, int code, String text) {
                reply.set(text);
            }
        });
        HashMap map = new HashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        client.requestWithCallback(map);
        waitFor(() -> !"\u0000".equals(reply.get()));
        return reply.get();
    }

    @Test
    public void webServiceKeyBodyAndReplyText() throws Exception {
        loginAs("demo");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Login methods take the fixed key even while a session key is stored; the others take the session key.
        assertEquals(0, new JSONObject(request(a, "LoginByAndroid", "Name", "demo", "Pass", "demo123", "LoginType", 9)).getInt("state"));
        String address = "Dam 1 & 2, a=b+c ü <x>";
        request(a, "UpdateUserInfo", "UserID", 1, "Address", address);
        assertEquals(address, new JSONObject(request(a, "GetUserInfo", "UserID", 1)).getString("address"));
        // Without a session key the fixed key goes out, which the server refuses for account data.
        AppSettings.getInstance(context()).setKey2018("");
        assertEquals(3001, new JSONObject(request(a, "GetUserInfo", "UserID", 1)).getInt("state"));
        // Replies come gzipped on request; a body that is not gzip is read as it is.
        assertNull(WebServiceClient.gunzip(address.getBytes("UTF-8")));
        // A failed call hands the listener null and shows the error toast.
        assertNull(request(a, "NoSuchMethod"));
        assertEquals(context().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // A request's worker thread ends once it has handed on the reply (here to its listener, on that thread).
        AtomicReference<String> got = new AtomicReference<String>();
        WebServiceClient client = new WebServiceClient(a, 0, false, "GetUserInfo");
        client.addListener((m, code, text) -> got.set(text));
        client.requestWithoutCallback(new HashMap());
        Field worker = WebServiceClient.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(client);
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // moves the clock its delayed quit waits for
            thread.join(100);
        }
        assertFalse(thread.isAlive());
        assertEquals(3001, new JSONObject(got.get()).getInt("state"));
    }

    @Test
    public void settingsDefaults() {
        AppSettings s = AppSettings.getInstance(context());
        assertEquals("www.tracker-server.example", s.getServer());
        assertEquals("https://www.tracker-server.example:8089/openapiv3.asmx", s.getServerPath());
        assertEquals("1-1-1-1-1-1-1-1-1-1-1", s.getAlarmset2());
        assertEquals("0000", s.getAlarmset());
        assertTrue(s.isShowTrackingBottom());
        assertFalse(s.isLogin());
        assertEquals(0, s.getMapType());
    }

    Login loginWith(String account, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.accountInput)).setText(account);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void warnStrAndUnitFromAccountReply() {
        Login login = loginWith("alice", "alice456");
        waitFor(login::isFinishing);
        AppSettings s = AppSettings.getInstance(context());
        assertTrue(s.isAlarmAlert());
        assertFalse(s.isAlertSound());
        assertTrue(s.isAlertVibration());
        assertEquals("0011", s.getAlarmset());
        assertEquals("1-0-1-1-1-1-1-1-1-1-1-1-1", s.getAlarmset2());
        assertEquals(1, s.getVelocityUnit());
        assertEquals(0, s.getLoginType());
    }

    @Test
    public void refusedLoginsSayWhy() {
        loginWith("blocked", "blocked1");
        waitFor(() -> context().getString(R.string.user_login_disabled).equals(ShadowToast.getTextOfLatestToast()));
        Login login = loginWith("demo", "wrong-pass");
        waitFor(() -> context().getString(R.string.wrong_username).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void milesAndKilometres() {
        assertEquals("62.14", UnitConverter.toMilesText(100));
        assertEquals("62.00", UnitConverter.toMilesTextRounded(100));
        assertEquals("100", UnitConverter.toKmText(62.14));
        assertEquals(100.0, UnitConverter.toKmRounded(62.14), 0);
    }

    @Test
    public void directionLabelsAndIcons() {
        assertEquals("North", context().getString(DirectionIconHelper.getDirectionIcon(0)));
        assertEquals("North-east", context().getString(DirectionIconHelper.getDirectionIcon(45)));
        assertEquals("South", context().getString(DirectionIconHelper.getDirectionIcon(180)));
        assertEquals("West", context().getString(DirectionIconHelper.getDirectionIcon(270)));
        assertEquals("North", context().getString(DirectionIconHelper.getDirectionIcon(350)));
        assertEquals("North-west", context().getString(DirectionIconHelper.getDirectionIcon(-10)));
        assertEquals(R.drawable.motorcycle_gray_right, DirectionIconHelper.getDirectionIconForType(90, 1));
        assertEquals(R.drawable.car_gray_down, DirectionIconHelper.getDirectionIconForType(180, 3));
        assertEquals(R.drawable.aircraft_red, DirectionIconHelper.getDirectionIconForType(45, 11));
        assertEquals(R.drawable.person_gray_left_top, DirectionIconHelper.getDirectionIconForType(300, 99));
    }
}
