/*
 * Static entry points into WorkManager: a one-off network job for each event, the periodic
 * database sync, and the periodic push-amp fetch with its cancel. Both periodic jobs need a
 * connected network and use REPLACE, so each call restarts that schedule. One-off jobs use unique
 * work names with KEEP, so a job whose name is already pending is dropped. The keys in the input
 * data must match those that SlaveNetworkWorker reads.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.worker.SlavePushAmpWorker;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {
    public static final String TAG = WorkScheduler.class.getSimpleName();

    /**
     * apiRequest is changed for REGISTER and UPDATE events, so the caller sees its rowId set to
     * -11 or -12 after this call.
     */
    public static void enqueueNetworkTask(Context context, int count, EventType eventType, EventRecord apiRequest) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            Data input = new Data.Builder()
                    .putString("workmanager_task_url", apiRequest.url)
                    .putString("workmanager_task_data", apiRequest.data)
                    .putInt("workmanager_task_type", eventType.getCode())
                    .putLong("workmanager_task_db_row_id", apiRequest.getRowId())
                    .putInt("count", count)
                    .build();

            // register and update events each get a fixed unique work name
            if (eventType == EventType.REGISTER) {
                // This changes only the work name and the caller's EventRecord. The input data
                // built above already holds the earlier row id.
                apiRequest.rowId = -11L;
            } else if (eventType == EventType.UPDATE) {
                // Gives UPDATE the fixed work name "-12", which keeps it apart from stored row ids
                // and from register's "-11".
                apiRequest.rowId = -12L;
            }

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SlaveNetworkWorker.class)
                    .setInputData(input)
                    .build();
            // For example, two register events queued back to back both use the name "-11"; under
            // KEEP the second is dropped while the first is pending or running.
            workManager.enqueueUniqueWork(String.valueOf(apiRequest.rowId), ExistingWorkPolicy.KEEP, request);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    public static void schedulePeriodicDbSync(Context context) {
        try {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SlaveDBSyncWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(buildConstraints())
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PERIODIC_DBSYNC", ExistingPeriodicWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    public static void schedulePushAmp(Context context) {
        try {
            // The interval is read from preferences in minutes; WorkManager raises any value under
            // 15 to its minimum.
            int timer = NetcorePrefs.getInstance(context).getPaFrequency();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SlavePushAmpWorker.class, timer, TimeUnit.MINUTES)
                    .setConstraints(buildConstraints())
                    .build();

            // SlavePushAmpWorker calls this when the server asks for a reschedule, so each such
            // response restarts the period using the stored frequency.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PERIODIC_PUSHAMP",
                    ExistingPeriodicWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    /**
     * Removes the periodic push-amp schedule until schedulePushAmp is called again.
     */
    public static void cancelPushAmp() {
        /* cancel pushamp request which is already running */
        WorkManager.getInstance().cancelUniqueWork("PERIODIC_PUSHAMP");
    }

    /**
     * Only the periodic jobs carry this network constraint. One-off network jobs have none and
     * check connectivity inside the worker.
     */
    private static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }
}
