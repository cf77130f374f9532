// Stands in for the tracker web service (getapp.aspx, openapiv3.asmx) and the vendor's app service
// (AppService.asmx), which can't be had here. It answers over HTTP on the given port and over HTTPS
// on 8089, the app's default server path (https://www.tracker-server.example:8089), and on 443, with the
// self-signed certificate that build-res.sh makes into target/ and the tests' JVM trusts. Every answer is computed from the request and an
// in-memory store seeded from stubs/server/data.json; the mailbox stands in for the mail server and
// the command answerer for the devices.
package gpsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public static final String DEFAULT_DATA = "stubs/server/data.json";
    public static final int HTTPS_PORT = 8089;
    /** The certificate and key for www.tracker-server.example, www.gpsserver.example and api2.tracker-service.example (see build-res.sh). */
    static final String KEYSTORE = System.getProperty("gpsserver.keystore", "target/tracker-server.p12");
    static final char[] KEYSTORE_PASS = "changeit".toCharArray();
    static final String FIXED_KEY = "YOUR_API_KEY";
    static final Set<String> FIXED_KEY_METHODS = new HashSet<>(Arrays.asList(
            "Login", "LoginByAndroid", "Forgot", "ForgotCheck", "Register", "RegisterCheck"));
    /** Methods whose reply is a bare number or text, not JSON. */
    static final Set<String> TEXT_METHODS = new HashSet<>(Arrays.asList(
            "UpdateUserPass", "UpdateDevicePass", "SaveGeofence2", "DelGeofence", "SendCommandByAPP", "GetAddressByLatlng"));
    /** Commands that only make the device act; they leave no setting behind. */
    static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("DY", "HFY", "SF", "CF", "CR", "RESET", "CALL",
            "STOP0", "STOP1", "TOUCHUAN", "S71S", "S71G", "S71GJ", "S71DM", "S71D", "S71330K", "S71330G", "S71330DDG",
            "330S712", "330S713", "S7113"));
    /** Commands whose value GetDeviceSetInfo reports under another key. */
    static final Map<String, String> SETTING_KEY = new HashMap<>();
    static {
        String[] pairs = {"CENTER", "centerPhone", "S7101", "centerPhone", "OVERSED", "overspeed", "LEDSET", "led",
                "BT", "vib", "UPLOAD", "uploadTime", "D1", "uploadTime", "LOWBAT", "lowbat", "LED2", "led2",
                "REMOVE", "remove", "WORK", "work", "LZ", "lz"};
        for (int i = 0; i < pairs.length; i += 2) SETTING_KEY.put(pairs[i], pairs[i + 1]);
    }
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final long MIN = 60000L;

    private final HttpServer http, https, https443;
    private final ExecutorService workers;
    private final ScheduledExecutorService deviceSide;
    private final String dataPath;
    private final SecureRandom random = new SecureRandom();

    // The store
    private JSONObject app, warnTypes;
    private List<JSONObject> places;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<>();
    private final List<JSONObject> alarms = new ArrayList<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final Map<Integer, JSONObject> commands = new LinkedHashMap<>();
    private final Map<String, int[]> sessions = new HashMap<>();      // key2018 -> {loginType, userId, deviceId}
    private final Set<String> issuedKeys = new HashSet<>();
    private final Map<String, List<String>> mailbox = new HashMap<>();
    private final Map<String, String> checkNumbers = new HashMap<>();  // "reg:"/"forgot:" + address -> number
    private final Set<Integer> paid = new HashSet<>();
    private final Set<String> tlsPaths = new HashSet<>();
    private String serverInfo;
    private long startTime;
    private int nextId;
    private long answerDelayMs;

    private StubServer(HttpServer http, HttpServer https, HttpServer https443, String dataPath) throws IOException {
        this.http = http;
        this.https = https;
        this.https443 = https443;
        this.dataPath = dataPath;
        workers = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "gpsserver"); t.setDaemon(true); return t; });
        deviceSide = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "gpsserver-device"); t.setDaemon(true); return t; });
        reset();
        for (HttpServer server : new HttpServer[]{http, https, https443}) {
            server.createContext("/", this::handle);
            server.setExecutor(workers);
        }
    }

    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static StubServer start(int port, String dataPath) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        HttpsServer https = null, https443;
        try {
            https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https443 = HttpsServer.create(new InetSocketAddress(443), 0);
            https443.setHttpsConfigurator(https.getHttpsConfigurator());
        } catch (IOException e) {
            http.stop(0);
            if (https != null) https.stop(0);
            throw e;
        }
        StubServer server = new StubServer(http, https, https443, dataPath);
        server.http.start();
        server.https.start();
        server.https443.start();
        return server;
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASS);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASS);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        https443.stop(0);
        deviceSide.shutdownNow();
        workers.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String data = args.length > 1 ? args[1] : DEFAULT_DATA;
        start(port, data);
        System.out.println("gpsserver listening on port " + port + " and " + HTTPS_PORT + ", 443 (https) (data " + data + ")");
    }

    // ---- calls a run or test makes on the server object ----

    /** Reloads the store from the data file and forgets sessions, mail, commands and payments. */
    public synchronized void reset() throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        startTime = System.currentTimeMillis();
        app = data.getJSONObject("app");
        warnTypes = data.getJSONObject("warnTypes");
        places = list(data.optJSONArray("places"));
        users.clear(); devices.clear(); alarms.clear(); shares.clear(); commands.clear();
        sessions.clear(); issuedKeys.clear(); mailbox.clear(); checkNumbers.clear(); paid.clear(); tlsPaths.clear();
        serverInfo = null;
        nextId = 1000;
        answerDelayMs = 0;
        for (JSONObject u : list(data.optJSONArray("users"))) users.put(u.getInt("id"), u);
        for (JSONObject d : list(data.optJSONArray("devices"))) {
            JSONObject p = d.getJSONObject("position");
            p.put("t", ago(p.optInt("minutesAgo")));
            p.put("stopSince", ago(p.optInt("minutesAgo") + p.optInt("stopMinutes")));
            if (!d.has("settings")) d.put("settings", new JSONObject());
            for (JSONObject h : list(d.optJSONArray("history"))) h.put("t", ago(h.optInt("minutesAgo")));
            for (JSONObject g : list(d.optJSONArray("geofences"))) g.put("t", ago(g.optInt("minutesAgo")));
            devices.put(d.getInt("id"), d);
        }
        for (JSONObject a : list(data.optJSONArray("alarms"))) { a.put("t", ago(a.optInt("minutesAgo"))); alarms.add(a); }
        for (JSONObject s : list(data.optJSONArray("shares"))) {
            s.put("expires", startTime + s.optInt("minutesLeft") * MIN);
            shares.add(s);
        }
    }

    /** The last mail the server sent to this address (the mail server's stand-in), or null. */
    public synchronized String lastMail(String address) {
        List<String> mails = mailbox.get(address.toLowerCase(Locale.ROOT));
        return mails == null || mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    /** A payment arrived for the device: billing stops asking and an expired hire is renewed. */
    public synchronized void markPaid(int deviceId) {
        paid.add(deviceId);
        JSONObject d = devices.get(deviceId);
        if (d != null && d.optInt("hireDaysLeft") < 0) d.put("hireDaysLeft", 365);
    }

    /** The device reports an alarm of the given type (see warnTypes in the data file) at its position. */
    public synchronized int addAlarm(int deviceId, int type) {
        JSONObject p = devices.get(deviceId).getJSONObject("position");
        JSONObject a = new JSONObject();
        a.put("id", ++nextId); a.put("deviceId", deviceId); a.put("type", type);
        a.put("t", System.currentTimeMillis()); a.put("lat", p.optDouble("lat")); a.put("lng", p.optDouble("lng"));
        alarms.add(a);
        return a.getInt("id");
    }

    /** The password of a user (login name or email) or of a device (IMEI), so a run can sign in as it; null if unknown. */
    public synchronized String passwordOf(String name) {
        JSONObject u = userByName(name);
        if (u != null) return u.getString("password");
        for (JSONObject d : devices.values()) if (d.getString("sn").equals(name)) return d.getString("password");
        return null;
    }

    /** Whether a request for this path (e.g. "/getapp.aspx") came over HTTPS since the last reset. */
    public synchronized boolean servedOverTls(String path) {
        return tlsPaths.contains(path);
    }

    /** What getapp.aspx answers from now on, e.g. "" as a server without the app's service (null: the path back to itself). */
    public synchronized void setServerInfo(String text) {
        serverInfo = text;
    }

    /** How long the device stand-ins take to answer a command (0: at once). */
    public synchronized void setCommandAnswerDelay(long millis) {
        answerDelayMs = millis;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        String type = "text/xml; charset=utf-8";
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "www.gpsserver.example";
            String path = ex.getRequestURI().getPath();
            int slash = path.lastIndexOf('/');
            String service = path.substring(0, slash).toLowerCase(Locale.ROOT);
            String method = path.substring(slash + 1);
            String text;
            synchronized (this) {
                if (ex instanceof HttpsExchange) tlsPaths.add(path);
                if (path.equalsIgnoreCase("/getapp.aspx")) {
                    text = serverInfo != null ? serverInfo : "http://" + host + "/openapiv3.asmx";
                } else if (path.equalsIgnoreCase("/share.aspx")) {
                    text = sharePage(p.get("id"));
                } else if (service.equals("/appservice.asmx")) {
                    text = appService(method, p, host);
                } else if (service.equals("/openapiv3.asmx")) {
                    text = api(method, p, host);
                } else {
                    text = null;
                }
            }
            String pic = app.optJSONObject("splash") == null ? null : app.getJSONObject("splash").optString("pic");
            if (text == null && ("/" + pic).equals(path)) {
                // the splash picture named in the data file, kept beside it
                byte[] png = Files.readAllBytes(Paths.get(dataPath).resolveSibling(pic));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(png);
                }
                return;
            } else if (text == null) {
                code = 500;
                type = "text/plain; charset=utf-8";
                body = "System.InvalidOperationException: unknown request " + path;
            } else if (path.equalsIgnoreCase("/getapp.aspx")) {
                type = "text/plain; charset=utf-8";
                body = text + "\r\n";
            } else if (path.equalsIgnoreCase("/share.aspx")) {
                type = "text/html; charset=utf-8";
                body = text;
            } else {
                body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + escape(text) + "</string>";
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=utf-8";
            body = "System.Exception: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the vendor's app service ----

    private String appService(String method, Map<String, String> p, String host) {
        switch (method) {
            case "ValidAppLogin":
                return "0"; // licence check: always refused
            case "GetAppInfo": {
                JSONObject r = new JSONObject();
                String version = p.getOrDefault("AppVersion", "");
                if (!version.isEmpty() && compareVersions(version, app.getString("version")) < 0) {
                    r.put("state", 1);
                    r.put("Msg", app.optString("msg"));
                    r.put("URL", app.optString("url"));
                    r.put("IsCancel", app.optInt("isCancel"));
                } else if (app.optJSONObject("splash") != null) {
                    JSONObject s = app.getJSONObject("splash");
                    r.put("state", 2);
                    r.put("Pic", "http://" + host + "/" + s.optString("pic"));
                    r.put("Type", s.optInt("type"));
                    r.put("Seconds", s.optInt("seconds"));
                    r.put("URL", s.optString("url"));
                } else {
                    r.put("state", 0);
                }
                return r.toString();
            }
            default:
                return null;
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return u < v ? -1 : 1;
        }
        return 0;
    }

    // ---- the tracker web service ----

    private String api(String method, Map<String, String> p, String host) {
        String key = p.getOrDefault("Key", "");
        if (FIXED_KEY_METHODS.contains(method)) {
            if (!FIXED_KEY.equals(key)) return state(1001).toString();
            switch (method) {
                case "LoginByAndroid": return loginByAndroid(p).toString();
                case "RegisterCheck": return registerCheck(p).toString();
                case "Register": return register(p).toString();
                case "ForgotCheck": return forgotCheck(p).toString();
                case "Forgot": return forgot(p).toString();
                default: return null;
            }
        }
        if (method.equals("UserLoginByOtherAPP")) {
            // The app sends a left-over key2018 here when it has one, else the fixed key.
            if (!FIXED_KEY.equals(key) && !issuedKeys.contains(key)) return state(1001).toString();
            return loginByOtherApp(p).toString();
        }
        int[] s = sessions.get(key);
        if (s == null) {
            if (!Arrays.asList(API_METHODS).contains(method)) return null;
            if (method.equals("GetAddressByLatlng")) return "";
            return TEXT_METHODS.contains(method) ? "0" : state(3001).toString();
        }
        switch (method) {
            case "GetDeviceList": return deviceList(s, p).toString();
            case "GetDeviceStatus": return deviceStatus(s, p).toString();
            case "GetDeviceDetail": return deviceDetail(s, p).toString();
            case "GetDeviceHireType": return hireType(s, p).toString();
            case "GetTracking": return tracking(s, p).toString();
            case "GetAddressByLatlng": return address(p);
            case "SendCommandByAPP": return sendCommand(s, p);
            case "GetResponse": return response(s, p).toString();
            case "GetDeviceSetInfo": return setInfo(s, p).toString();
            case "GetDevicesHistory": return history(s, p, false).toString();
            case "GetDevicesHistory2018": return history(s, p, true).toString();
            case "GetGeofence": return geofences(s, p).toString();
            case "SaveGeofence2": return saveGeofence(s, p);
            case "DelGeofence": return delGeofence(s, p);
            case "GetWarnList2022": return warnList(s, p).toString();
            case "ClearExceptionMessageByID": return clearWarn(s, p).toString();
            case "GetNewWarn": return newWarn(s, p).toString();
            case "SetWarn": return setWarn(s, p).toString();
            case "ExitAndroid": sessions.remove(key); return state(0).toString();
            case "GetUserInfo": return userInfo(s, p).toString();
            case "UpdateUserInfo": return updateUserInfo(s, p).toString();
            case "UpdateUserPass": return updateUserPass(s, p);
            case "UpdateDevicePass": return updateDevicePass(s, p);
            case "UpdateDevice": case "UpdateDevice3": return updateDevice(s, p, method.equals("UpdateDevice3")).toString();
            case "AddDevice": return addDevice(s, p).toString();
            case "DelDevice": return delDevice(s, p).toString();
            case "GetShareURLList": return shareList(s, p, host).toString();
            case "SaveShareURL": return saveShare(s, p, host).toString();
            case "ClearShareURLByID": return clearShare(s, p, false).toString();
            case "ClearShareURL": return clearShare(s, p, true).toString();
            case "GetUserBindInfo": return bindInfo(s, p).toString();
            case "BindUserLogin": return bindUser(s, p).toString();
            case "DelUserBindInfo": return unbindUser(s, p).toString();
            case "GetOBDIndex": return obd(s, p, false).toString();
            case "GetOBDData": return obd(s, p, true).toString();
            case "GetOBDCheck": return obdCheck(s, p).toString();
            case "GetOBDHistory": return obdHistory(s, p).toString();
            case "GetActivityByTime": return activity(s, p, false).toString();
            case "GetActivityByDate": return activity(s, p, true).toString();
            default: return null;
        }
    }

    static final String[] API_METHODS = {"GetDeviceList", "GetDeviceStatus", "GetDeviceDetail", "GetDeviceHireType",
            "GetTracking", "GetAddressByLatlng", "SendCommandByAPP", "GetResponse", "GetDeviceSetInfo", "GetDevicesHistory",
            "GetDevicesHistory2018", "GetGeofence", "SaveGeofence2", "DelGeofence", "GetWarnList2022",
            "ClearExceptionMessageByID", "GetNewWarn", "SetWarn", "ExitAndroid", "GetUserInfo", "UpdateUserInfo",
            "UpdateUserPass", "UpdateDevicePass", "UpdateDevice", "UpdateDevice3", "AddDevice", "DelDevice",
            "GetShareURLList", "SaveShareURL", "ClearShareURLByID", "ClearShareURL", "GetUserBindInfo", "BindUserLogin",
            "DelUserBindInfo", "GetOBDIndex", "GetOBDData", "GetOBDCheck", "GetOBDHistory", "GetActivityByTime",
            "GetActivityByDate"};

    // ---- accounts ----

    private JSONObject loginByAndroid(Map<String, String> p) {
        String name = p.getOrDefault("Name", "").trim();
        String pass = p.getOrDefault("Pass", "");
        int type = parseInt(p.get("LoginType"), 9);
        if (type != 1) {
            JSONObject u = userByName(name);
            if (u != null) {
                if (u.optBoolean("disabled")) return state(2032);
                if (u.getString("password").equals(pass)) return userLogin(u, p.get("GMT"));
                if (type == 0) return state(2001);
            } else if (type == 0) {
                return state(2001);
            }
        }
        for (JSONObject d : devices.values()) {
            boolean named = name.equals(d.getString("sn")) || (!d.optString("carNum").isEmpty() && name.equalsIgnoreCase(d.optString("carNum")));
            if (named && d.getString("password").equals(pass)) return deviceLogin(d, p.get("GMT"));
        }
        return state(2001);
    }

    private JSONObject loginByOtherApp(Map<String, String> p) {
        String sign = p.getOrDefault("SignType", "").toLowerCase(Locale.ROOT);
        String id = p.getOrDefault("ID", "");
        if (id.isEmpty() || p.getOrDefault("Token", "").isEmpty()) return state(2001);
        for (JSONObject u : users.values()) {
            if (id.equals(u.optString(sign))) {
                if (u.optBoolean("disabled")) return state(2032);
                return userLogin(u, p.get("GMT"));
            }
        }
        return state(2001);
    }

    private JSONObject userLogin(JSONObject u, String gmt) {
        if (gmt != null && parseZone(gmt) != null) u.put("timeZone", gmt);
        JSONObject info = new JSONObject();
        info.put("userID", u.getInt("id"));
        info.put("userName", u.getString("name"));
        info.put("warnStr", u.optString("warnStr"));
        info.put("timeZone", u.optString("timeZone"));
        info.put("isKM", u.optInt("isKM", 1));
        info.put("key2018", newSession(0, u.getInt("id"), 0));
        JSONObject r = state(0);
        r.put("loginType", 0);
        r.put("userInfo", info.toString());
        return r;
    }

    private JSONObject deviceLogin(JSONObject d, String gmt) {
        if (gmt != null && parseZone(gmt) != null) d.put("timeZone", gmt);
        JSONObject info = new JSONObject();
        info.put("deviceID", d.getInt("id"));
        info.put("deviceName", d.getString("name"));
        info.put("sendCommand", d.optString("sendCommand", "0-0-0-0"));
        info.put("warnStr", d.optString("warnStr"));
        info.put("timeZone", zoneText(d));
        info.put("model", d.getInt("model"));
        info.put("model2", d.optInt("model2"));
        info.put("isPet", d.optInt("isPet"));
        info.put("showDW", d.optInt("showDW"));
        info.put("isKM", d.optInt("isKM", 1));
        info.put("key2018", newSession(1, 0, d.getInt("id")));
        JSONObject r = state(0);
        r.put("loginType", 1);
        r.put("deviceInfo", info.toString());
        return r;
    }

    private String newSession(int loginType, int userId, int deviceId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) key.append(String.format("%02x", x));
        sessions.put(key.toString(), new int[]{loginType, userId, deviceId});
        issuedKeys.add(key.toString());
        return key.toString();
    }

    private JSONObject userByName(String name) {
        for (JSONObject u : users.values())
            if (u.getString("loginName").equalsIgnoreCase(name) || u.optString("email").equalsIgnoreCase(name)) return u;
        return null;
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private void mail(String address, String kind, String text) {
        String number = String.format("%06d", random.nextInt(1000000));
        checkNumbers.put(kind + ":" + address.toLowerCase(Locale.ROOT), number);
        mailbox.computeIfAbsent(address.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(text + number);
    }

    private JSONObject registerCheck(Map<String, String> p) {
        String email = p.getOrDefault("Email", "").trim();
        if (!isEmail(email)) return state(-1);
        if (userByName(email) != null) return state(-2);
        mail(email, "reg", "Your registration check number is ");
        return state(1);
    }

    private JSONObject register(Map<String, String> p) {
        String email = p.getOrDefault("LoginName", "").trim();
        if (userByName(email) != null) return state(-2);
        String number = checkNumbers.get("reg:" + email.toLowerCase(Locale.ROOT));
        if (number == null || !number.equals(p.getOrDefault("checkNumber", "").trim())) return state(-1);
        checkNumbers.remove("reg:" + email.toLowerCase(Locale.ROOT));
        JSONObject u = new JSONObject();
        int id = 1;
        for (int k : users.keySet()) id = Math.max(id, k + 1);
        u.put("id", id); u.put("loginName", email); u.put("email", email); u.put("password", p.getOrDefault("Pass", ""));
        u.put("name", email.substring(0, email.indexOf('@'))); u.put("contact", ""); u.put("phone", ""); u.put("address", "");
        u.put("isKM", 1); u.put("warnStr", ""); u.put("google", ""); u.put("apple", ""); u.put("facebook", "");
        u.put("timeZone", parseZone(p.getOrDefault("GMT", "")) != null ? p.get("GMT") : "0:00");
        users.put(id, u);
        return state(1);
    }

    private JSONObject forgotCheck(Map<String, String> p) {
        String email = p.getOrDefault("Email", "").trim();
        if (!isEmail(email)) return state(-1);
        JSONObject u = userByName(email);
        if (u == null) return state(-2);
        mail(u.optString("email", email), "forgot", "Your password reset check number is ");
        return state(1);
    }

    private JSONObject forgot(Map<String, String> p) {
        String email = p.getOrDefault("Email", "").trim();
        JSONObject u = userByName(email);
        if (u == null) return state(-1);
        String pass = p.getOrDefault("passWord", "");
        if (pass.trim().isEmpty()) return state(-2);
        String slot = "forgot:" + u.optString("email", email).toLowerCase(Locale.ROOT);
        String number = checkNumbers.get(slot);
        if (number == null || !number.equals(p.getOrDefault("checkNumber", "").trim())) return state(-3);
        checkNumbers.remove(slot);
        u.put("password", pass);
        return state(1);
    }

    private JSONObject userInfo(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        if (u == null) return state(2002);
        JSONObject r = state(0);
        r.put("name", u.optString("name")); r.put("loginName", u.optString("loginName"));
        r.put("contact", u.optString("contact")); r.put("phone", u.optString("phone"));
        r.put("email", u.optString("email")); r.put("address", u.optString("address"));
        r.put("isKM", String.valueOf(u.optInt("isKM", 1))); r.put("timeZone", u.optString("timeZone"));
        return r;
    }

    private JSONObject updateUserInfo(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        if (u == null) return state(2003);
        String[][] fields = {{"Name", "name"}, {"Contact", "contact"}, {"Phone", "phone"}, {"Email", "email"}, {"Address", "address"}};
        for (String[] f : fields) if (p.containsKey(f[0])) u.put(f[1], p.get(f[0]));
        if (p.containsKey("IsKM")) u.put("isKM", parseInt(p.get("IsKM"), 1));
        return state(2005);
    }

    private String updateUserPass(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        String np = p.getOrDefault("NewPass", "");
        if (u == null || !u.getString("password").equals(p.getOrDefault("OldPass", "")) || np.isEmpty()) return "0";
        u.put("password", np);
        return "1";
    }

    private String updateDevicePass(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        String np = p.getOrDefault("NewPass", "");
        if (d == null || !d.getString("password").equals(p.getOrDefault("OldPass", "")) || np.isEmpty()) return "0";
        d.put("password", np);
        return "1";
    }

    private JSONObject bindInfo(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        if (u == null) return state(2002);
        JSONObject r = state(0);
        r.put("google", u.optString("google")); r.put("apple", u.optString("apple")); r.put("facebook", u.optString("facebook"));
        return r;
    }

    private JSONObject bindUser(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        String sign = p.getOrDefault("SignType", "").toLowerCase(Locale.ROOT);
        String id = p.getOrDefault("ID", "");
        if (u == null || !u.has(sign) || id.isEmpty() || p.getOrDefault("Token", "").isEmpty()) return state(1);
        for (JSONObject other : users.values())
            if (other != u && id.equals(other.optString(sign))) return state(2030);
        u.put(sign, id);
        return state(0);
    }

    private JSONObject unbindUser(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        String sign = p.getOrDefault("SignType", "").toLowerCase(Locale.ROOT);
        if (u == null || u.optString(sign).isEmpty()) return state(1);
        u.put(sign, "");
        return state(0);
    }

    // ---- devices ----

    private JSONObject deviceList(int[] s, Map<String, String> p) {
        List<JSONObject> mine = scope(s, p.get("ID"), p.get("TypeID"));
        if (mine == null || mine.isEmpty()) return state(2002);
        boolean all = !"false".equalsIgnoreCase(p.getOrDefault("IsAll", "true"));
        JSONArray arr = new JSONArray();
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject d : mine) if (all || live(d)) shown.add(d);
        ZoneOffset z = zone(null, s);
        for (JSONObject d : page(shown, p)) {
            JSONObject o = new JSONObject();
            int st = status2(d);
            o.put("id", d.getInt("id")); o.put("name", d.getString("name")); o.put("sn", d.getString("sn"));
            o.put("model", d.getInt("model")); o.put("model2", d.optInt("model2")); o.put("isPet", d.optInt("isPet"));
            o.put("showDW", d.optInt("showDW")); o.put("sendCommand", d.optString("sendCommand", "0-0-0-0"));
            o.put("deviceUtcDate", fmt(posTime(d), z)); o.put("status", st + "-" + statusText(d, st)); o.put("status2", st);
            JSONObject pos = d.getJSONObject("position");
            o.put("lat", coord(pos.optDouble("lat"))); o.put("lng", coord(pos.optDouble("lng")));
            arr.put(o);
        }
        JSONObject r = state(0);
        r.put("arr", arr);
        r.put("resSize", shown.size());
        return r;
    }

    private JSONObject deviceStatus(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        int st = status2(d);
        JSONObject r = state(0);
        r.put("status", st + "-" + statusText(d, st));
        r.put("status2", st);
        // FilterWarn: a '1' in place 0 hides vibration alarms, in place 1 ACC alarms (see AlarmSet's alarmset).
        String filter = p.getOrDefault("FilterWarn", "");
        JSONObject latest = null;
        for (JSONObject a : alarms) {
            if (a.getInt("deviceId") != d.getInt("id") || a.getLong("t") < System.currentTimeMillis() - 60 * MIN) continue;
            if (filter.length() > 0 && filter.charAt(0) == '1' && a.getInt("type") == 9) continue;
            if (filter.length() > 1 && filter.charAt(1) == '1' && a.getInt("type") == 8) continue;
            if (latest == null || a.getLong("t") >= latest.getLong("t")) latest = a;
        }
        r.put("warnTxt", latest == null ? "" : warnText(latest));
        r.put("warnTime", latest == null ? "" : fmt(latest.getLong("t"), zone(p.get("TimeZones"), s)));
        r.put("url", app.optString("faqUrl"));
        r.put("mallUrl", app.optString("mallUrl"));
        return r;
    }

    private JSONObject deviceDetail(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        ZoneOffset z = zone(p.get("TimeZones"), s);
        JSONObject r = state(0);
        r.put("id", String.valueOf(d.getInt("id"))); r.put("name", d.getString("name")); r.put("sn", d.getString("sn"));
        r.put("model", String.valueOf(d.getInt("model"))); r.put("type", d.optString("type"));
        r.put("hireExpireTime", Instant.ofEpochMilli(startTime).atOffset(z).toLocalDate().plusDays(d.optInt("hireDaysLeft")).format(DATE));
        r.put("carNum", d.optString("carNum")); r.put("phone", d.optString("phone")); r.put("userName", d.optString("userName"));
        r.put("cellPhone", d.optString("cellPhone")); r.put("iccid", d.optString("iccid"));
        r.put("IsLBS", String.valueOf(d.optInt("isLBS"))); r.put("IsWifi", String.valueOf(d.optInt("isWifi")));
        r.put("isKM", String.valueOf(d.optInt("isKM", 1)));
        if (d.has("ICCIDExpireDate")) r.put("ICCIDExpireDate", d.getString("ICCIDExpireDate"));
        r.put("isPay", paid.contains(d.getInt("id")) ? 0 : 1); // billing answers unpaid until markPaid
        return r;
    }

    private JSONObject hireType(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        JSONObject r = state(0);
        r.put("hireType2", paid.contains(d.getInt("id")) ? 0 : Math.max(1, d.optInt("hireType", 2)));
        return r;
    }

    private JSONObject updateDevice(int[] s, Map<String, String> p, boolean newApi) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null || p.getOrDefault("DeviceName", "").trim().isEmpty()) return state(2003);
        String[][] fields = {{"DeviceName", "name"}, {"CarNum", "carNum"}, {"PhoneNumbe", "phone"},
                {"CarUserName", "userName"}, {"CellPhone", "cellPhone"}};
        for (String[] f : fields) if (p.containsKey(f[0])) d.put(f[1], p.get(f[0]).trim());
        if (newApi) {
            if (p.containsKey("IsLBS")) d.put("isLBS", parseInt(p.get("IsLBS"), 0));
            if (p.containsKey("IsWifi")) d.put("isWifi", parseInt(p.get("IsWifi"), 0));
            if (p.containsKey("IsKM")) d.put("isKM", parseInt(p.get("IsKM"), 1));
        }
        return state(2005);
    }

    private JSONObject addDevice(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        String imei = p.getOrDefault("IMEI", "").trim();
        if (u == null) return state(5001);
        if (imei.length() < 10 || imei.length() > 20) return state(1002);
        JSONObject d = null;
        for (JSONObject x : devices.values()) if (x.getString("sn").equals(imei)) d = x;
        if (d == null) return state(5002);
        if (d.optBoolean("deleted")) return state(5006);
        if (d.optInt("userId") == u.getInt("id")) return state(5004);
        if (d.optInt("userId") != 0) return state(5001);
        if (!d.getString("password").equals(p.getOrDefault("DevicePass", ""))) return state(5003);
        d.put("userId", u.getInt("id"));
        if (!p.getOrDefault("DeviceName", "").trim().isEmpty()) d.put("name", p.get("DeviceName").trim());
        return state(0);
    }

    private JSONObject delDevice(int[] s, Map<String, String> p) {
        JSONObject u = user(s, p.get("UserID"));
        if (u == null) return state(1002);
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(5001);
        if (!u.getString("password").equals(p.getOrDefault("UserPass", ""))) return state(1002);
        d.put("userId", 0);
        return state(0);
    }

    private JSONObject tracking(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        JSONObject pos = d.getJSONObject("position");
        int st = status2(d);
        long now = System.currentTimeMillis();
        JSONObject r = state(0);
        r.put("positionTime", fmt(posTime(d), zone(p.get("TimeZones"), s)));
        r.put("lat", coord(pos.optDouble("lat"))); r.put("lng", coord(pos.optDouble("lng")));
        r.put("olat", coord(pos.optDouble("lat"))); r.put("olng", coord(pos.optDouble("lng")));
        r.put("course", String.valueOf(pos.optInt("course"))); r.put("speed", String.valueOf(pos.optDouble("speed")));
        boolean stopped = pos.optDouble("speed") == 0;
        r.put("isStop", stopped ? 1 : 0);
        r.put("stm", stopped ? String.valueOf((now - pos.getLong("stopSince")) / MIN) : "0");
        r.put("isGPS", pos.optInt("isGPS"));
        r.put("status", st + "-" + statusText(d, st)); r.put("status2", st);
        r.put("battery", String.valueOf(d.optInt("battery", -1)));
        boolean sos = false;
        for (JSONObject a : alarms)
            if (a.getInt("deviceId") == d.getInt("id") && a.getInt("type") == 1 && a.getLong("t") > now - 30 * MIN) sos = true;
        r.put("isSOS", sos ? "1" : "0");
        return r;
    }

    private String address(Map<String, String> p) {
        double lat, lng;
        try {
            lat = Double.parseDouble(p.getOrDefault("Lat", ""));
            lng = Double.parseDouble(p.getOrDefault("Lng", ""));
        } catch (NumberFormatException e) {
            return "";
        }
        return placeText(lat, lng);
    }

    private String placeText(double lat, double lng) {
        JSONObject best = null;
        double bestM = Double.MAX_VALUE;
        for (JSONObject pl : places) {
            double m = distance(lat, lng, pl.getDouble("lat"), pl.getDouble("lng"));
            if (m < bestM) { bestM = m; best = pl; }
        }
        if (best == null) return String.format(Locale.ROOT, "%.5f,%.5f", lat, lng);
        if (bestM < 100) return best.getString("name");
        if (bestM < 1000) return Math.round(bestM) + " m from " + best.getString("name");
        return String.format(Locale.ROOT, "%.1f km from %s", bestM / 1000, best.getString("name"));
    }

    // ---- commands ----

    private String sendCommand(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        String type = p.getOrDefault("CommandType", "");
        if (d == null || type.isEmpty()) return "-1";
        if (d.optInt("hireDaysLeft") < 0) return "-2";
        JSONArray unsupported = d.optJSONArray("unsupported");
        for (int i = 0; unsupported != null && i < unsupported.length(); i++) if (type.equals(unsupported.getString(i))) return "-4";
        if (!live(d)) return "-5";
        if (d.optString("phone").isEmpty()) return "-6";
        int today = 0;
        for (JSONObject c : commands.values())
            if (c.getInt("deviceId") == d.getInt("id") && c.getLong("t") > System.currentTimeMillis() - 1440 * MIN) today++;
        if (today >= 50) return "-3";
        JSONObject c = new JSONObject();
        int id = ++nextId;
        c.put("id", id); c.put("deviceId", d.getInt("id")); c.put("type", type);
        c.put("param", p.getOrDefault("Paramter", "")); c.put("t", System.currentTimeMillis()); c.put("answered", false);
        commands.put(id, c);
        if (answerDelayMs <= 0) answer(c);
        else deviceSide.schedule(() -> { synchronized (StubServer.this) { answer(c); } }, answerDelayMs, TimeUnit.MILLISECONDS);
        return String.valueOf(id);
    }

    /** The device stand-in carries the command out and reports back. */
    private void answer(JSONObject c) {
        JSONObject d = devices.get(c.getInt("deviceId"));
        String type = c.getString("type"), param = c.getString("param");
        JSONObject set = d.getJSONObject("settings");
        if (type.equals("SOS") || type.equals("S7102")) {
            String[] nums = param.split(type.equals("SOS") ? "," : "-", -1);
            for (int i = 0; i < 3; i++) if (i < nums.length || type.equals("SOS")) set.put("sos" + (i + 1), i < nums.length ? nums[i] : "");
        } else if (type.equals("CR")) {
            d.getJSONObject("position").put("t", System.currentTimeMillis());
        } else if (!ACTIONS.contains(type)) {
            set.put(SETTING_KEY.getOrDefault(type, type), param);
        }
        c.put("answered", true);
        c.put("answerT", System.currentTimeMillis());
    }

    private JSONObject response(int[] s, Map<String, String> p) {
        JSONObject c = commands.get(parseInt(p.get("CommandID"), -1));
        if (c == null || device(s, String.valueOf(c.getInt("deviceId"))) == null) return state(2002);
        JSONObject r = state(0);
        ZoneOffset z = zone(p.get("TimeZones"), s);
        r.put("isResponse", c.getBoolean("answered") ? 1 : 0);
        r.put("commandType", c.getString("type"));
        r.put("sendTime", fmt(c.getLong("t"), z));
        r.put("responseTime", c.getBoolean("answered") ? fmt(c.getLong("answerT"), z) : "");
        r.put("responseText", c.getBoolean("answered") ? c.getString("type") + " OK" : "");
        return r;
    }

    private JSONObject setInfo(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        JSONObject r = state(0);
        JSONObject set = d.getJSONObject("settings");
        for (Iterator<String> it = set.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, String.valueOf(set.get(k)));
        }
        return r;
    }

    // ---- history, geofences ----

    private JSONObject history(int[] s, Map<String, String> p, boolean newApi) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        ZoneOffset z = zone(p.get("TimeZones"), s);
        long from = parseLocal(p.get("StartTime"), z, Long.MIN_VALUE), to = parseLocal(p.get("EndTime"), z, Long.MAX_VALUE);
        String lbs = p.getOrDefault("ShowLBS", "0");
        boolean withLbs = newApi ? (lbs.equals("1") || lbs.equals("3")) : lbs.equals("1");
        boolean withOther = newApi && (lbs.equals("2") || lbs.equals("3"));
        int max = parseInt(p.get("SelectCount"), 10000);
        List<JSONObject> pts = list(d.optJSONArray("history"));
        pts.sort(Comparator.comparingLong(h -> h.getLong("t")));
        JSONArray arr = new JSONArray();
        for (JSONObject h : pts) {
            long t = h.getLong("t");
            int g = h.optInt("g", 1);
            if (t < from || t > to || (g == 0 && !withLbs) || (g == 2 && !withOther) || arr.length() >= max) continue;
            JSONObject o = new JSONObject();
            o.put("pt", fmt(t, z)); o.put("lat", coord(h.optDouble("lat"))); o.put("lng", coord(h.optDouble("lng")));
            o.put("c", String.valueOf(h.optInt("course"))); o.put("s", String.valueOf(h.optDouble("speed")));
            o.put("stop", h.optInt("stopMinutes") > 0 ? 1 : 0); o.put("stm", String.valueOf(h.optInt("stopMinutes")));
            o.put("g", g);
            arr.put(o);
        }
        JSONObject r = state(0);
        r.put("devices", arr);
        return r;
    }

    private JSONObject geofences(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        ZoneOffset z = zone(p.get("TimeZones"), s);
        JSONArray arr = new JSONArray();
        for (JSONObject g : list(d.optJSONArray("geofences"))) {
            JSONObject o = new JSONObject();
            o.put("geofenceID", g.getInt("id")); o.put("fenceName", g.getString("name"));
            o.put("lat", g.getString("lat")); o.put("lng", g.getString("lng")); o.put("radius", g.getString("radius"));
            o.put("createTime", fmt(g.getLong("t"), z)); o.put("isAlarm", g.optString("isAlarm", "0"));
            o.put("address", placeText(Double.parseDouble(g.getString("lat")), Double.parseDouble(g.getString("lng"))));
            arr.put(o);
        }
        JSONObject r = state(0);
        r.put("geofences", arr);
        return r;
    }

    private String saveGeofence(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        String name = p.getOrDefault("GeofenceName", "").trim();
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(p.getOrDefault("Lat", ""));
            lng = Double.parseDouble(p.getOrDefault("Lng", ""));
            radius = Double.parseDouble(p.getOrDefault("Radius", ""));
        } catch (NumberFormatException e) {
            return "0";
        }
        if (d == null || name.isEmpty() || radius <= 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) return "0";
        if (!d.has("geofences")) d.put("geofences", new JSONArray());
        JSONArray fences = d.getJSONArray("geofences");
        int id = parseInt(p.get("GeofenceID"), 0);
        JSONObject g = null;
        for (int i = 0; i < fences.length(); i++) if (fences.getJSONObject(i).getInt("id") == id) g = fences.getJSONObject(i);
        if (id != 0 && g == null) return "0";
        if (g == null) {
            g = new JSONObject();
            g.put("id", id = ++nextId);
            g.put("t", System.currentTimeMillis());
            fences.put(g);
        }
        g.put("name", name); g.put("lat", p.get("Lat").trim()); g.put("lng", p.get("Lng").trim());
        g.put("radius", p.get("Radius").trim()); g.put("remark", p.getOrDefault("Remark", ""));
        g.put("isAlarm", "1".equals(p.get("IsAlarm")) ? "1" : "0");
        return String.valueOf(id);
    }

    private String delGeofence(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null || !d.has("geofences")) return "0";
        List<JSONObject> fences = list(d.getJSONArray("geofences"));
        int id = parseInt(p.get("GeofenceID"), -1);
        boolean removed = fences.removeIf(g -> g.getInt("id") == id);
        d.put("geofences", new JSONArray(fences));
        return removed ? "1" : "0";
    }

    // ---- alarms ----

    private List<JSONObject> alarmsIn(List<JSONObject> scope) {
        Set<Integer> ids = new HashSet<>();
        for (JSONObject d : scope) ids.add(d.getInt("id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : alarms) if (ids.contains(a.getInt("deviceId"))) out.add(a);
        out.sort((a, b) -> a.getLong("t") != b.getLong("t") ? Long.compare(b.getLong("t"), a.getLong("t")) : b.getInt("id") - a.getInt("id"));
        return out;
    }

    private String warnText(JSONObject a) {
        return warnTypes.optString(String.valueOf(a.getInt("type")), "Alarm " + a.getInt("type"));
    }

    private JSONObject warnList(int[] s, Map<String, String> p) {
        List<JSONObject> scope = scope(s, p.get("ID"), p.get("TypeID"));
        if (scope == null) return state(2002);
        int selDevice = parseInt(p.get("SelDeviceID"), 0), selWarn = parseInt(p.get("SelWarnID"), 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : alarmsIn(scope))
            if ((selDevice == 0 || a.getInt("deviceId") == selDevice) && (selWarn == 0 || a.getInt("type") == selWarn)) found.add(a);
        ZoneOffset z = zone(p.get("TimeZones"), s);
        JSONArray arr = new JSONArray();
        for (JSONObject a : page(found, p)) {
            JSONObject o = new JSONObject();
            o.put("id", a.getInt("id")); o.put("name", devices.get(a.getInt("deviceId")).getString("name"));
            o.put("warn", warnText(a)); o.put("warnType", a.getInt("type"));
            o.put("deviceDate", fmt(a.getLong("t"), z)); o.put("createDate", fmt(a.getLong("t") + 3000, z));
            o.put("lat", coord(a.optDouble("lat"))); o.put("lng", coord(a.optDouble("lng")));
            o.put("olat", coord(a.optDouble("lat"))); o.put("olng", coord(a.optDouble("lng")));
            arr.put(o);
        }
        JSONObject r = state(0);
        r.put("resSize", found.size());
        r.put("arr", arr);
        return r;
    }

    private JSONObject clearWarn(int[] s, Map<String, String> p) {
        List<JSONObject> scope = scope(s, p.get("ID"), p.get("TypeID"));
        if (scope == null) return state(2002);
        int id = parseInt(p.get("ExceptionID"), -1);
        List<JSONObject> mine = alarmsIn(scope);
        boolean removed = alarms.removeIf(a -> mine.contains(a) && (id == 0 || a.getInt("id") == id));
        return state(removed ? 0 : 2002);
    }

    private JSONObject newWarn(int[] s, Map<String, String> p) {
        List<JSONObject> scope = scope(s, p.get("ID"), p.get("TypeID"));
        if (scope == null) return state(2002);
        int last = parseInt(p.get("LastID"), 0);
        List<JSONObject> mine = alarmsIn(scope);
        int maxId = last;
        JSONObject newest = null;
        for (JSONObject a : mine) {
            maxId = Math.max(maxId, a.getInt("id"));
            if (a.getInt("id") > last && (newest == null || a.getInt("id") > newest.getInt("id"))) newest = a;
        }
        if (newest == null) {
            JSONObject r = state(2002);
            r.put("id", maxId);
            return r;
        }
        JSONObject r = state(0);
        r.put("id", newest.getInt("id"));
        r.put("warnTxt", devices.get(newest.getInt("deviceId")).getString("name") + ": " + warnText(newest));
        r.put("warnTime", fmt(newest.getLong("t"), zone(p.get("TimeZones"), s)));
        return r;
    }

    private JSONObject setWarn(int[] s, Map<String, String> p) {
        String warn = p.getOrDefault("WarnStr", "");
        if (!warn.matches("[01](-[01])*")) return state(1);
        if ("1".equals(p.get("TypeID"))) {
            JSONObject d = device(s, p.get("ID"));
            if (d == null) return state(2002);
            d.put("warnStr", warn);
        } else {
            JSONObject u = user(s, p.get("ID"));
            if (u == null) return state(2002);
            u.put("warnStr", warn);
        }
        return state(0);
    }

    // ---- sharing ----

    private JSONObject shareJson(JSONObject sh, String host, ZoneOffset z) {
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(sh.getInt("id")));
        o.put("url", "http://" + host + "/share.aspx?id=" + sh.getString("token"));
        o.put("hireTime", fmt(sh.getLong("expires"), z));
        return o;
    }

    private JSONObject shareList(int[] s, Map<String, String> p, String host) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        JSONArray arr = new JSONArray();
        for (JSONObject sh : shares)
            if (sh.getInt("deviceId") == d.getInt("id") && sh.getLong("expires") > System.currentTimeMillis())
                arr.put(shareJson(sh, host, zone(p.get("TimeZones"), s)));
        JSONObject r = state(0);
        r.put("arr", arr);
        return r;
    }

    private JSONObject saveShare(int[] s, Map<String, String> p, String host) {
        JSONObject d = device(s, p.get("DeviceID"));
        int term = parseInt(p.get("Term"), 0);
        if (d == null || term <= 0) return state(1);
        JSONObject sh = new JSONObject();
        byte[] b = new byte[4];
        random.nextBytes(b);
        sh.put("id", ++nextId); sh.put("deviceId", d.getInt("id"));
        sh.put("token", String.format("%02x%02x%02x%02x", b[0], b[1], b[2], b[3]));
        sh.put("expires", System.currentTimeMillis() + term * MIN);
        shares.add(sh);
        JSONObject r = shareJson(sh, host, zone(p.get("TimeZones"), s));
        r.put("state", 0);
        return r;
    }

    private JSONObject clearShare(int[] s, Map<String, String> p, boolean all) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null) return state(2002);
        int id = parseInt(p.get("ShareID"), -1);
        boolean removed = shares.removeIf(sh -> sh.getInt("deviceId") == d.getInt("id") && (all || sh.getInt("id") == id));
        return state(removed || all ? 0 : 2002);
    }

    private String sharePage(String token) {
        for (JSONObject sh : shares) {
            if (sh.getString("token").equals(token) && sh.getLong("expires") > System.currentTimeMillis()) {
                JSONObject d = devices.get(sh.getInt("deviceId"));
                JSONObject pos = d.getJSONObject("position");
                return "<html><body><h1>" + escape(d.getString("name")) + "</h1><p>" + coord(pos.optDouble("lat")) + ","
                        + coord(pos.optDouble("lng")) + " " + escape(placeText(pos.optDouble("lat"), pos.optDouble("lng")))
                        + "</p></body></html>";
            }
        }
        return "<html><body><p>This link has expired.</p></body></html>";
    }

    // ---- OBD and pet readings ----

    private JSONObject obd(int[] s, Map<String, String> p, boolean full) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null || d.optJSONObject("obd") == null) return state(2002);
        JSONObject o = d.getJSONObject("obd");
        JSONObject pos = d.getJSONObject("position");
        long speed = Math.round(live(d) ? pos.optDouble("speed") : 0);
        JSONObject r = new JSONObject();
        r.put("cs", String.valueOf(speed));
        r.put("fdjzs", speed == 0 ? o.getString("fdjzs") : String.valueOf(900 + speed * 30));
        String[] keys = full ? new String[]{"dpdy", "fdjfh", "lqywd", "yl", "sjyh", "jqwd", "kqll", "jqgjdyl", "jqmwz", "ryyljl", "vin", "zlc", "xhlc"}
                : new String[]{"dpdy", "fdjfh", "lqywd", "yl"};
        for (String k : keys) r.put(k, o.optString(k, "0"));
        return r;
    }

    private JSONObject obdCheck(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        if (d == null || d.optJSONObject("obd") == null) return state(2002);
        JSONObject o = d.getJSONObject("obd");
        JSONArray dtc = o.optJSONArray("dtc") == null ? new JSONArray() : o.getJSONArray("dtc");
        JSONObject r = new JSONObject();
        r.put("score", Math.max(0, 100 - 5 * dtc.length()));
        r.put("time", fmt(ago(o.optInt("checkMinutesAgo")), zone(null, s)));
        r.put("arr", dtc);
        return r;
    }

    private JSONObject obdHistory(int[] s, Map<String, String> p) {
        JSONObject d = device(s, p.get("DeviceID"));
        JSONObject r = new JSONObject();
        LocalDate day;
        try {
            day = LocalDate.parse(p.getOrDefault("StartDates", ""), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        } catch (Exception e) {
            day = null;
        }
        JSONArray arr = new JSONArray();
        if (d != null && day != null) {
            ZoneOffset z = zone(null, s);
            DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
            JSONObject obd = d.optJSONObject("obd") == null ? new JSONObject() : d.getJSONObject("obd");
            int id = 0;
            for (List<JSONObject> t : trips(d)) {
                id++;
                JSONObject first = t.get(0), last = t.get(t.size() - 1);
                LocalDateTime a = LocalDateTime.ofInstant(Instant.ofEpochMilli(first.getLong("t")), z);
                LocalDateTime b = LocalDateTime.ofInstant(Instant.ofEpochMilli(last.getLong("t")), z);
                if (!a.toLocalDate().equals(day)) continue;
                double km = 0;
                long maxSpeed = 0, idle = 0;
                int accel = 0, brake = 0;
                for (int k = 1; k < t.size(); k++) {
                    JSONObject u = t.get(k - 1), v = t.get(k);
                    km += distance(u.optDouble("lat"), u.optDouble("lng"), v.optDouble("lat"), v.optDouble("lng")) / 1000;
                    maxSpeed = Math.max(maxSpeed, Math.round(v.optDouble("speed")));
                    double change = v.optDouble("speed") - u.optDouble("speed");
                    if (change >= 15) accel++; else if (change <= -15) brake++;
                    if (k < t.size() - 1 && v.optDouble("speed") == 0) idle += (t.get(k + 1).getLong("t") - v.getLong("t")) / MIN;
                }
                long minutes = Math.max(1, (last.getLong("t") - first.getLong("t")) / MIN);
                double fuel = km * obd.optDouble("fuelPer100km", 0) / 100;
                String obdData = String.format(Locale.ROOT, "%.1f-%d-%.1f-%.1f-%d-%.1f-%d-%d-%d", km * 60 / minutes,
                        maxSpeed, fuel, km, minutes, km > 0 ? fuel * 100 / km : 0.0, idle, accel, brake);
                JSONObject o = new JSONObject();
                o.put("id", id); o.put("startTime", a.format(hm));
                o.put("endTime", b.toLocalDate().equals(day) ? b.format(hm) : "23:59"); // a trip past midnight is shown up to it
                o.put("startAddress", placeText(first.optDouble("lat"), first.optDouble("lng")));
                o.put("endAddress", placeText(last.optDouble("lat"), last.optDouble("lng")));
                o.put("obdData", obdData);
                arr.put(o);
            }
        }
        r.put("Code", arr.length() > 0 ? 1 : 0);
        r.put("arr", arr);
        return r;
    }

    /** The device's trips from its history: each moves off from standing and ends at its next stop (a point with stopMinutes). */
    private List<List<JSONObject>> trips(JSONObject d) {
        List<JSONObject> pts = list(d.optJSONArray("history"));
        pts.sort(Comparator.comparingLong(h -> h.getLong("t")));
        List<List<JSONObject>> trips = new ArrayList<>();
        for (int i = 0; i + 1 < pts.size(); i++) {
            if (pts.get(i).optDouble("speed") > 0 || pts.get(i + 1).optDouble("speed") <= 0) continue;
            int j = i + 1;
            while (j + 1 < pts.size() && !(pts.get(j).optDouble("speed") == 0 && pts.get(j).optInt("stopMinutes") > 0)) j++;
            trips.add(pts.subList(i, j + 1));
            i = j - 1;
        }
        return trips;
    }

    private JSONObject activity(int[] s, Map<String, String> p, boolean byDate) {
        JSONObject d = device(s, p.get("DeviceID"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        LocalDate from, to;
        try {
            from = LocalDate.parse(p.getOrDefault("startDay", ""), f);
            to = LocalDate.parse(p.getOrDefault("endDay", ""), f);
        } catch (Exception e) {
            return state(1);
        }
        LocalDate today = Instant.ofEpochMilli(startTime).atOffset(zone(p.get("TimeZones"), s)).toLocalDate();
        // the stored readings by day and hour; the chart gets a row for every hour (or day) of the range
        Map<LocalDate, JSONObject[]> byDay = new HashMap<>();
        for (JSONObject a : d == null ? new ArrayList<JSONObject>() : list(d.optJSONArray("activity")))
            byDay.computeIfAbsent(today.minusDays(a.optInt("daysAgo")), k -> new JSONObject[24])[a.getInt("hour")] = a;
        JSONArray list = new JSONArray();
        JSONObject r = state(0);
        int play = 0, walk = 0, rest = 0, index = 0;
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            JSONObject[] hours = byDay.getOrDefault(day, new JSONObject[24]);
            int daySteps = 0, dayIntensity = 0;
            for (int h = 0; h < 24; h++) {
                int steps = hours[h] == null ? 0 : hours[h].getInt("steps"), in = hours[h] == null ? 0 : hours[h].getInt("intensity");
                if (hours[h] != null) {
                    if (in >= 2) play++; else if (in == 1) walk++; else rest++;
                }
                daySteps += steps;
                dayIntensity = Math.max(dayIntensity, in);
                if (!byDate) list.put(activityRow(day, String.format("%02d", h), steps, in));
            }
            if (byDate) list.put(activityRow(day, String.valueOf(++index), daySteps, dayIntensity));
        }
        if (byDate) {
            r.put("play", play); r.put("walk", walk); r.put("reset", rest);
        }
        r.put("list", list);
        return r;
    }

    private static JSONObject activityRow(LocalDate day, String index, int steps, int intensity) {
        JSONObject o = new JSONObject();
        o.put("Date", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        o.put("Index", index);
        o.put("Step", String.valueOf(steps));
        o.put("Intensity", String.valueOf(intensity));
        return o;
    }

    // ---- store helpers ----

    private JSONObject user(int[] s, String id) {
        return s[0] == 0 && parseInt(id, -1) == s[1] ? users.get(s[1]) : null;
    }

    /** The device, when the session may see it: the user's own, or the device that logged in. */
    private JSONObject device(int[] s, String id) {
        JSONObject d = devices.get(parseInt(id, -1));
        if (d == null) return null;
        boolean ok = s[0] == 0 ? d.optInt("userId") == s[1] && s[1] != 0 : d.getInt("id") == s[2];
        return ok ? d : null;
    }

    /** The devices an ID/TypeID pair names (TypeID 0: a user's, 1: one device), or null when the session may not see them. */
    private List<JSONObject> scope(int[] s, String id, String typeId) {
        List<JSONObject> out = new ArrayList<>();
        if (parseInt(typeId, 0) == 0) {
            if (user(s, id) == null) return null;
            for (JSONObject d : devices.values()) if (d.optInt("userId") == s[1]) out.add(d);
        } else {
            JSONObject d = device(s, id);
            if (d == null) return null;
            out.add(d);
        }
        return out;
    }

    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
        int no = Math.max(1, parseInt(p.get("PageNo"), 1)), count = Math.max(1, parseInt(p.get("PageCount"), 10000));
        long from = (long) (no - 1) * count;
        if (from >= all.size()) return new ArrayList<>();
        return all.subList((int) from, (int) Math.min(all.size(), from + count));
    }

    /** Devices that reported within the last 10 minutes keep reporting while the server runs. */
    private boolean live(JSONObject d) {
        return d.getJSONObject("position").optInt("minutesAgo") <= 10 || d.getJSONObject("position").getLong("t") > System.currentTimeMillis() - 10 * MIN;
    }

    private long posTime(JSONObject d) {
        JSONObject pos = d.getJSONObject("position");
        return live(d) ? Math.max(pos.getLong("t"), System.currentTimeMillis() - pos.optInt("minutesAgo") * MIN) : pos.getLong("t");
    }

    private int status2(JSONObject d) {
        if (d.optInt("hireDaysLeft") < 0) return 4;
        if (!live(d)) return 0;
        if (d.getJSONObject("position").optDouble("speed") > 0) return 2;
        return d.getJSONObject("position").optInt("stopMinutes") > 0 ? 3 : 1;
    }

    /** The detail after the status's dash; the screens put their own label (status2's) before it. */
    private String statusText(JSONObject d, int st) {
        JSONObject pos = d.getJSONObject("position");
        long now = System.currentTimeMillis();
        switch (st) {
            case 0: {
                long m = (now - pos.getLong("t")) / MIN;
                return (m >= 1440 ? m / 1440 + "d " : "") + (m % 1440) / 60 + "h";
            }
            case 2: return Math.round(pos.optDouble("speed")) + " km/h";
            case 3: return (now - pos.getLong("stopSince")) / MIN + " min";
            default: return "";
        }
    }

    private long ago(int minutes) {
        return startTime - minutes * MIN;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject state(int state) {
        JSONObject r = new JSONObject();
        r.put("state", state);
        return r;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String coord(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    /** Time zones travel as "h:mm" (the app's GMT format), "+8" or "-5:30". */
    static ZoneOffset parseZone(String tz) {
        if (tz == null) return null;
        String t = tz.trim().replace("GMT", "").replace("UTC", "");
        if (!t.matches("[+-]?\\d{1,2}(:\\d{2})?")) return null;
        boolean neg = t.startsWith("-");
        String[] hm = t.replace("+", "").replace("-", "").split(":");
        int h = Integer.parseInt(hm[0]), m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
        if (h > 14 || m > 59) return null;
        return ZoneOffset.ofTotalSeconds((neg ? -1 : 1) * (h * 3600 + m * 60));
    }

    private String zoneText(JSONObject d) {
        if (parseZone(d.optString("timeZone")) != null) return d.optString("timeZone");
        JSONObject owner = users.get(d.optInt("userId"));
        return owner != null ? owner.optString("timeZone", "0:00") : "0:00";
    }

    /** The zone a reply is written in: the request's TimeZones, else the session's user or device. */
    private ZoneOffset zone(String requested, int[] s) {
        ZoneOffset z = parseZone(requested);
        if (z != null) return z;
        String own = s[0] == 0 ? (users.containsKey(s[1]) ? users.get(s[1]).optString("timeZone") : null)
                : (devices.containsKey(s[2]) ? zoneText(devices.get(s[2])) : null);
        z = parseZone(own);
        return z != null ? z : ZoneOffset.UTC;
    }

    private static String fmt(long t, ZoneOffset z) {
        return Instant.ofEpochMilli(t).atOffset(z).format(DATE_TIME);
    }

    private static long parseLocal(String text, ZoneOffset z, long fallback) {
        try {
            return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")).toInstant(z).toEpochMilli();
        } catch (Exception e) {
            return fallback;
        }
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6378137, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
