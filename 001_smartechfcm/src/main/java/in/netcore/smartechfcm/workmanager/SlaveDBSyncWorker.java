/*
 * Sweeps the pending store-forward rows and enqueues one SlaveDBEventUploadWorker for each row
 * that has a payload. Each job gets a unique work name equal to the row id, with policy KEEP, so a
 * row that is already queued or running is not queued a second time.
 * WorkScheduler.schedulePeriodicDbSync runs this sweep every 15 minutes when the network is
 * connected.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.model.EventRecord;

import java.util.ArrayList;

public class SlaveDBSyncWorker extends Worker {
    public static final String TAG = SlaveDBSyncWorker.class.getSimpleName();

    public SlaveDBSyncWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // The list is read before the 5-second wait, so rows added or changed during that wait
            // are seen only by the next sweep.
            ArrayList<EventRecord> all = DatabaseManager.getInstance(getApplicationContext()).getPendingStoreForward();

            Thread.sleep(5000);

            for (EventRecord apiRequest : all) {

                // only stored rows that are not already being processed
                if (apiRequest.rowId > 0 && apiRequest.status != 1) {
                    // Only the URL and the row id are passed on; the upload worker reads the
                    // payload from the database itself.
                    Data input = new Data.Builder()
                            .putString("workmanager_task_url", apiRequest.url)
                            .putLong("workmanager_task_db_row_id", apiRequest.rowId)
                            .build();

                    // Rows with a blank payload are skipped and stay in the table.
                    if (!apiRequest.data.trim().isEmpty()) {

                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SlaveDBEventUploadWorker.class)
                                .setInputData(input)
                                .build();

                        // For example, row 42 gets the work name "42", and a second sweep while
                        // that job is still pending keeps the first job.
                        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(String.valueOf(apiRequest.rowId), ExistingWorkPolicy.KEEP, request);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
            // Jobs enqueued before the exception stay queued.
            return Result.failure();
        }

        return Result.success();
    }
}
