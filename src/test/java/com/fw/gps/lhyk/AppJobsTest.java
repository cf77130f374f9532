/*
 * Exercises three app jobs against the shared test server: the update check with its update prompt
 * and splash picture, the Web screen, and the crash log. Each test builds a Web activity or calls
 * a utility directly, drives the UI through Robolectric shadows, and reads back started intents,
 * files or dialogs. AppTest's setup runs first, so the server and the app's statics are already
 * reset when these tests begin. The update check answers from worker threads, so its dialogs are
 * awaited with waitFor rather than expected at once.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.Web;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.AppUpdater;
import com.fw.gps.util.CrashHandler;
import com.fw.gps.util.FileBitmapCache;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Update check and splash, web pages, crash log. */
public class AppJobsTest extends AppTest {

    @Before
    public void freshSettings() throws Exception {
        AppSettings.getInstance(context()).setServerPath(SERVER_PATH);
    }

    @Test
    public void olderVersionIsOfferedTheUpdate() {
        // A version name lower than the server's makes the check take the update branch; otherwise
        // no update dialog would appear.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "0.9";
        Activity activity = Robolectric.buildActivity(Web.class).setup().get();
        new AppUpdater(activity).checkUpdate("demo");
        // The dialog is built only after the server reply comes back on a worker thread, so the
        // main looper has to be driven until it shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(server.servedOverTls("/AppService.asmx/GetAppInfo")); // the update link comes over TLS
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A newer version of the app is available.", shadowOf(dialog).getMessage().toString());
        // The positive button is expected to open the download link in a browser, not to install
        // anything itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work, so the looper is idled before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.gpsserver.example/app/latest.apk", view.getDataString());
    }

    @Test
    public void splashPictureIsShownAndCached() throws Exception {
        // the data file names a splash picture, which the server serves
        Activity activity = Robolectric.buildActivity(Web.class).setup().get();
        // The same check also fetches the splash picture, which is shown in a separate dialog
        // holding imgSplash.
        new AppUpdater(activity).checkUpdate("demo");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.imgSplash) != null);
        ImageView img = ShadowDialog.getLatestDialog().findViewById(R.id.imgSplash);
        // The dialog can show before its image arrives, so the wait is on the drawable as well.
        waitFor(() -> img.getDrawable() != null);
        String pic = "http://api2.tracker-service.example/splash.png";
        // Once shown, the picture must also be on disk under the cache's images folder, at the
        // path getCacheFilePath derives from the picture URL.
        assertTrue(new File(FileBitmapCache.getCacheFilePath(new File(context().getCacheDir(), "images"), pic)).exists());
        // Tapping the picture is expected to open a page in an external view intent.
        img.performClick();
        assertEquals("http://www.gpsserver.example/mall.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // a cleared cache takes the picture again
        File images = new File(context().getCacheDir(), "images");
        // The cache is opened again on the same folder as a fresh instance, so it reads what the
        // updater left on disk.
        FileBitmapCache cache = FileBitmapCache.open(context(), images, 5242880);
        Bitmap bitmap = cache.get(pic);
        // The bitmap is read before clear, because clear removes the file it came from.
        cache.clear();
        // A put after clear must write the file again, so a cleared cache can still be refilled.
        cache.put(pic, bitmap);
        assertTrue(new File(FileBitmapCache.getCacheFilePath(images, pic)).exists());
    }

    @Test
    public void webShowsTitleAndPage() {
        // Web takes its page and heading from the "url" and "title" extras.
        Intent intent = new Intent(context(), Web.class)
                .putExtra("url", "http://www.gpsserver.example/faq.html").putExtra("title", "FAQ");
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        assertEquals("FAQ", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        // The WebView shadow records the last loaded URL, which shows the page was loaded without
        // any network use.
        assertEquals("http://www.gpsserver.example/faq.html", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void crashIsWrittenToTheLog() throws Exception {
        // The log goes to external storage, so it is only written while the state reads as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // init installs CrashHandler as the default handler and gives it the context it writes the
        // log through.
        CrashHandler.getInstance().init(context());
        // uncaughtException ends by killing the process; its handling step is run alone.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        // handleException is private, so reflection is needed to call it.
        handle.setAccessible(true);
        handle.invoke(CrashHandler.getInstance(), new IllegalStateException("boom", new ArithmeticException("root cause")));
        // Removed at once so that a later uncaught exception does not reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        File[] logs = context().getExternalFilesDir("crash").listFiles();
        // Exactly one file proves that one call writes one log.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash-tracker-"));
        // The nested cause must appear as well, so the log is expected to hold the whole cause
        // chain and not only the top exception.
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("IllegalStateException: boom"));
        assertTrue(log.contains("ArithmeticException: root cause"));
    }
}
