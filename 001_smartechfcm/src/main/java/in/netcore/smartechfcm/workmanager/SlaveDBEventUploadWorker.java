/*
 * Uploads one stored store-forward row, chosen by the row id in the input data, to the given URL
 * and deletes the row after an HTTP 200. While the request is in flight the row's status is 1. Any
 * failure, an exception or a stop by WorkManager puts the status back to 0, so a later
 * SlaveDBSyncWorker sweep can queue the row again. pendingRowId is shared between doWork and
 * onStopped, and it is cleared to -1 after a deletion so a later stop leaves the row alone.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.network.HttpRequester;

public class SlaveDBEventUploadWorker extends Worker {
    public static final String TAG = SlaveDBEventUploadWorker.class.getSimpleName();
    private DatabaseManager database;
    /**
     * -1 means this worker holds no row; resetRow ignores any value of 0 or below.
     */
    private long pendingRowId = -1;

    public SlaveDBEventUploadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            final Context context = getApplicationContext();

            final String url = getInputData().getString("workmanager_task_url");
            pendingRowId = getInputData().getLong("workmanager_task_db_row_id", -1);
            database = DatabaseManager.getInstance(context);

            String data = database.getStoreForwardData(pendingRowId);
            // An empty stored payload ends the run as a success without any request.
            if (data.isEmpty()) {
                return Result.success();
            }

            // Result.failure is not a retry, so the row waits for the next sync sweep to queue it
            // again.
            if (!Utils.isNetworkConnected(context)) {
                resetRow(pendingRowId);
                return Result.failure();
            }

            /* set this forward in processing state so nobody else can pull it */
            database.updateStoreForwardStatus(String.valueOf(pendingRowId), 1);

            IdLabelPair httpResponse = HttpRequester.postData(context, url, data);
            if (httpResponse.code != 200) {
                resetRow(pendingRowId);
                return Result.failure();
            }

            // If the delete removes nothing, pendingRowId keeps its value, but the run is still
            // reported as a success.
            if (database.deleteStoreForward(pendingRowId) > 0) {
                //this forward has been sent successfully
                pendingRowId = -1;
            }

            return Result.success();
        } catch (Exception e) {
            // pendingRowId here is the id read from the input, or -1 if the exception came before
            // that read.
            resetRow(pendingRowId);
            Log.e(TAG, "Netcore Error: " + e.getMessage());
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        try {
            // release the row so a later sync can pick it up again
            resetRow(pendingRowId);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    // marks the row as no longer in progress
    private void resetRow(long row) {
        // Skips -1 and the other values of 0 or below, so only a real stored row is reset.
        if (row > 0) {
            database.updateStoreForwardStatus(String.valueOf(row), 0);
        }
    }
}
