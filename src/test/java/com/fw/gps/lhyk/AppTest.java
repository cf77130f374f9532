/*
 * Shared base for the app's Robolectric tests: it binds one test server per JVM, resets it and the
 * app's static state before every test, and offers helpers that drive the main looper, post
 * service calls and sign in. startServer must run before any test body, because it rebuilds
 * AppSettings, the device cache and WorkManager that the screens read at start. call posts
 * form-encoded requests and unwraps the XML string reply; loginAs uses it to sign in and then
 * writes AppSettings and the Application's device array as the Login screen would. Subclasses rely
 * on server, SERVER_PATH and these helpers.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.fail;

import android.content.Context;

import com.fw.gps.util.AppSettings;

import gpsserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base for the app's tests: one gpsserver.StubServer (the tracker web service's stand-in) on port
 * 80 per JVM, reset to its data file before every test; the app reaches it through stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Every call and loginAs send their requests under this path, and loginAs stores it as the
     * app's server path.
     */
    public static final String SERVER_PATH = "http://www.gpsserver.example/openapiv3.asmx";

    /**
     * Static and shared by every test class in this sandbox; startServer creates it once and only
     * resets it afterwards.
     */
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        // Locked on the class so that two tests starting together cannot both try to bind port 80.
        synchronized (AppTest.class) {
            if (server == null) {
                // The 120 s limit only applies while waiting for another process to release the
                // port.
                long deadline = System.currentTimeMillis() + 120000;
                while (server == null) {
                    try {
                        // The loop tries again until the port binds or the deadline throws.
                        server = StubServer.start(80);
                        // System properties are shared by every class loader in the JVM, so a
                        // server started by another Robolectric sandbox can be found here even
                        // though its class cannot be cast in this one.
                        System.getProperties().put("gpsserver.instance", server);
                    } catch (BindException e) {
                        // A server left by another Robolectric sandbox of this JVM is stopped; another process's is waited for.
                        Object other = System.getProperties().remove("gpsserver.instance");
                        // The other sandbox's server has a different StubServer class, so stop is
                        // called by reflection; the loop then binds again at once without
                        // sleeping.
                        if (other != null) other.getClass().getMethod("stop").invoke(other);
                        else if (System.currentTimeMillis() > deadline) throw e;
                        else Thread.sleep(1000);
                    }
                }
            }
        }
        // Runs before every test, even when the server was already started, so each test sees the
        // server's data as loaded from its file.
        server.reset();
        // The app keeps its settings and device list in statics; every test starts from a fresh app.
        clearStatic("com.fw.gps.util.AppSettings", "instance");
        // bound to this test's application at once, before a screen left running by an earlier test binds it to its own
        AppSettings.getInstance(context());
        // Drops the Application's cached device list, so an earlier test's loginAs cannot leak its
        // devices into this one.
        clearStatic("com.fw.gps.util.Application", "arrayCache");
        clearStatic("com.fw.gps.util.ImageLoader", "instance");
        clearStatic("com.fw.gps.lhyk.work.NoticeWorker", "lastNoticeId");
        // The manifest's androidx.startup provider initialises WorkManager as Android does at start
        // (Robolectric starts no providers); the previous test's WorkManager is dropped first.
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        // The provider is only set up after its statics are cleared; otherwise AppInitializer
        // would keep the earlier test's instance and not initialise again.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        t1.CoordinateConverter.setConversion(1, 1);
    }

    @After
    public void removeCrashHandler() {
        // Login's initSdk installs CrashHandler, whose System.exit would end the test JVM on a later crash.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * A missing class or field is ignored, so the same setup also runs for builds where one of
     * them is absent.
     */
    private static void clearStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            // An int field is reset to 0 and any other field to null, because set cannot store
            // null in a primitive.
            f.set(null, f.getType() == int.class ? 0 : null);
        } catch (ReflectiveOperationException | NullPointerException e) {
            // the class or field is missing, or the field is not static
        }
    }

    /**
     * Tests and helpers take this application as their context, so they reach the same AppSettings
     * instance the screens use.
     */
    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; the app's server replies arrive from worker threads. */
    protected void waitFor(BooleanSupplier condition) {
        // Ten seconds in all, checked every 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so work the worker threads posted has run
            // before the condition is read.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Posts one call to the stand-in server the way WebServiceClient does (same Key rule) and returns the reply's text. */
    protected String call(String method, String... keysAndValues) throws Exception {
        // An empty key2018 from before sign-in falls back to the literal default key, as do the
        // sign-in and registration methods matched below.
        String key = AppSettings.getInstance(context()).getKey2018();
        boolean fixed = method.matches("Login|LoginByAndroid|Forgot|ForgotCheck|Register|RegisterCheck");
        StringBuilder body = new StringBuilder("Key=" + URLEncoder.encode(fixed || key.isEmpty() ? "YOUR_API_KEY" : key, "utf-8"));
        // The loop takes name/value pairs, so a trailing name with no value is left out.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            body.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "utf-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER_PATH + "/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // The reply is read whole before it is decoded, so a multi-byte character split
            // between two reads is still decoded right.
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        String xml = bytes.toString("UTF-8");
        // The reply text is taken from just after the first <string ...> tag's '>' up to the last
        // closing tag, so the tag's attributes are skipped.
        String text = xml.substring(xml.indexOf('>', xml.indexOf("<string")) + 1, xml.lastIndexOf("</string>"));
        // &amp; is decoded last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Signs in as a user (login name) or a device (IMEI) with its password from the server's store
     * and leaves AppSettings as Login leaves them, so screens behind Login can be started directly.
     */
    protected void loginAs(String name) throws Exception {
        AppSettings s = AppSettings.getInstance(context());
        // The zone and daylight offsets are in milliseconds; dividing by 60000 gives minutes.
        int offsetTotal = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET)) / 60000;
        int offsetHour = offsetTotal / 60;
        // An offset of 330 minutes gives hour 5 and "5:30"; -210 gives hour -3 (integer division
        // truncates) and |-210 + 180| = 30, so "-3:30".
        String gmt = offsetHour + ":" + String.format("%02d", Math.abs(offsetTotal - offsetHour * 60));
        // The password is taken from the server's store, so any user or device the server knows
        // can be signed in.
        JSONObject reply = new JSONObject(call("LoginByAndroid", "Name", name, "Pass", server.passwordOf(name),
                "LoginType", "9", "GMT", gmt, "LoginAPP", AppSettings.appName, "AppID", "", "ChannelType", ""));
        // A state other than 0 ends the test here, before any setting is written.
        if (reply.getInt("state") != 0) fail("login of " + name + " refused: " + reply);
        s.setServer("www.gpsserver.example");
        s.setServerPath(SERVER_PATH);
        s.setLoginFrom2("Username");
        s.setUserName(name);
        s.setUserPass(server.passwordOf(name));
        s.setLoginType(reply.getInt("loginType"));
        // A loginType of 0 is a user account, read from userInfo; any other value is a single
        // device, read from deviceInfo.
        JSONObject info = new JSONObject(reply.getString(reply.getInt("loginType") == 0 ? "userInfo" : "deviceInfo"));
        String warnStr = info.optString("warnStr");
        // With no warnStr, a user gets 11 "1" flags and a device gets the 13-flag default; both
        // need at least 11 fields, as index 10 is read below.
        String[] alarm = (warnStr.length() > 0 ? warnStr : reply.getInt("loginType") == 0
                ? "1-1-1-1-1-1-1-1-1-1-1" : "0-0-0-1-1-1-1-1-1-1-1-1-1").split("-");
        s.setAlarmAlert(alarm[0].equals("1"));
        s.setAlertSound(alarm[1].equals("1"));
        s.setAlertVibration(alarm[2].equals("1"));
        // A "1" flag maps to "0", so flags 10 and 4 both set give "0011", as for both defaults.
        s.setAlarmset((alarm[10].equals("1") ? "0" : "1") + (alarm[4].equals("1") ? "0" : "1") + "11");
        s.setAlarmset2(String.join("-", alarm));
        s.setTimeZone(info.getString("timeZone"));
        s.setKey2018(info.optString("key2018"));
        // isKM of 0 selects velocity unit 1; an absent isKM or any other value selects 0.
        s.setVelocityUnit(info.has("isKM") && info.getInt("isKM") == 0 ? 1 : 0);
        // A device sign-in selects itself and ends here, without fetching a device list.
        if (reply.getInt("loginType") != 0) {
            s.setSelectedDevice(info.getInt("deviceID"));
            s.setSelectedDeviceName(info.getString("deviceName"));
            s.setCommand(info.getString("sendCommand"));
            s.setUserId(0);
            s.setSelectedDeviceModel(info.getInt("model"));
            s.setSelectedDeviceISPet(info.getInt("isPet") == 1);
            s.setSelectedDeviceModel2(info.getInt("model2"));
            s.setSelectedDeviceShowDw(info.getInt("showDW"));
            return;
        }
        // A user sign-in then fetches its whole device list in one page of up to 10000 entries.
        s.setUserId(info.getInt("userID"));
        String list = call("GetDeviceList", "ID", String.valueOf(s.getUserId()), "PageNo", "1",
                "PageCount", "10000", "TypeID", "0", "IsAll", "true", "Language", "en");
        JSONObject devices = new JSONObject(list);
        // Reset first, so a failed list leaves no device selected from an earlier state.
        s.setSelectedDevice(0);
        if (devices.getInt("state") != 0) return;
        JSONArray arr = devices.getJSONArray("arr");
        ((com.fw.gps.util.Application) context()).setArray(arr, list);
        JSONObject first = arr.getJSONObject(0);
        s.setSelectedDevice(first.getInt("id"));
        s.setSelectedDeviceName(first.getString("name"));
        s.setCommand(first.getString("sendCommand"));
    }
}
