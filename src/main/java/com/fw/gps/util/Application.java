/*
 * Process-wide application object that holds shared state and starts the third-party SDKs only
 * after the user has accepted the privacy terms. onCreate publishes the singleton and the context,
 * records whether the build is debuggable and calls initSdk. Until the privacy flag is set, the
 * HTTP client stays null and the map SDK is not started. The class also caches the device list
 * parsed from settings and keeps a list of activities that callers add and remove.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {

    private static Application instance;
    /**
     * Filled lazily from the persisted device-list JSON and replaced by setArray.
     */
    private static JSONArray arrayCache;
    private List activities;
    public static boolean isDebuggable;
    public boolean initialized;
    private HttpClient httpClient;
    private static Context appContext;

    public Application() {
        // Runs before attachBaseContext and onCreate, so only plain fields are set here.
        initialized = true;
        activities = new ArrayList();
    }

    /**
     * Parses the stored string's "arr" array on first use. On a parse error the cache stays null,
     * null is returned and the next call tries again. It reads settings through instance, so
     * onCreate must have run first.
     */
    public static JSONArray getArray() {
        if (arrayCache == null) {
            try {
                JSONObject json = new JSONObject(AppSettings.getInstance(instance).
                        getDeviceListArray());
                arrayCache = json.getJSONArray("arr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayCache;
    }

    /**
     * A thread-safe connection manager lets one client serve requests from several threads.
     * Settings are 20-second connect and read timeouts, 8 KB socket buffers, HTTP/1.1 with
     * ISO-8859-1 as the default content charset, and the standard ports 80 and 443.
     */
    private HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    public static Application getInstance() {
        return instance;
    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            // True only when the manifest's debuggable flag is set; any failure reads as false.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }
        return debuggable;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex is loaded.
        // appContext is set early so it can be used before onCreate, which replaces it with the
        // application context.
        MultiDex.install(base);
        appContext = this;
    }

    /**
     * Updates the memory cache and the persisted string together, so callers should pass the array
     * along with the JSON text it came from.
     */
    public void setArray(JSONArray arr, String jsonStr) {
        arrayCache = arr;
        AppSettings.getInstance(instance).setDeviceListArray(jsonStr);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public Context getAppContext() {
        return appContext;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Runs only once privacy consent is stored. It can be called again after consent, and each
     * call builds a new HTTP client. Map SDK errors are swallowed and leave the rest set up.
     */
    public void initSdk() {
        if (AppSettings.getInstance(appContext).isPrivacy()) {
            httpClient = createHttpClient();
            MapHelper.init(this);
            CrashHandler.getInstance().init(getApplicationContext());
            try {
                SDKInitializer.initialize(getApplicationContext());
                SDKInitializer.setCoordType(CoordType.BD09LL);
            } catch (BaiduMapSDKException e) {
            }
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        isDebuggable = isDebuggable(getApplicationContext());
        initSdk();
    }
}
