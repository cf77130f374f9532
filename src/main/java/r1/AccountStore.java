/*
 * Process-wide singleton that starts and stops one periodic WorkManager job named WORK_NAME.
 * start() uses the KEEP policy, so calling it while the job is already queued leaves the existing
 * schedule and its timing alone. stop() cancels by the same name, and both can be repeated in any
 * order.
 */
package r1;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.fw.gps.lhyk.work.NoticeWorker;

import java.util.concurrent.TimeUnit;

/**
 * The background alarm service, used while no push id is stored: start() schedules NoticeWorker,
 * which polls GetNewWarn and shows new alarms as notifications; stop() cancels it.
 */
public class AccountStore {
    /** Name of the unique periodic work, so starting twice keeps one schedule. */
    public static final String WORK_NAME = "NoticeWorker";

    private static AccountStore instance;
    private Context context;

    private AccountStore(Context context) {
        // The application context is kept, not the caller's, since the static instance outlives
        // any one screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context);
        }
        return instance;
    }

    public void start() {
        // 15 minutes is the shortest period WorkManager allows.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NoticeWorker.class,
                15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public void stop() {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
