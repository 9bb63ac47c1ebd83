/*
 * Delivers one queued log under WorkManager. It reads the url and body that
 * ExceptionLogScheduler.enqueueLog placed in the input Data and posts them through HttpRequester.
 * The run succeeds only on an HTTP 200 reply. No network, any other status or any exception ends
 * it with Result.failure(), which WorkManager does not retry, so that log is dropped.
 */
package in.netcore.smartechfcm.exception;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;

import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.network.HttpRequester;
import in.netcore.smartechfcm.util.Utils;

public class ExceptionLogWorker extends Worker {

    private static final String TAG = ExceptionLogWorker.class.getSimpleName();

    public ExceptionLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // Part of the Worker class. Override this method to do your actual background processing.
    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();

            // getString returns null for a missing key, and both values reach postData without a
            // null check.
            String url = getInputData().getString("workmanager_task_url");
            String data = getInputData().getString("workmanager_task_data");

            // This check replaces a WorkManager network constraint, which the request does not
            // set.
            if (Utils.isNetworkConnected(context)) {
                // Only exactly 200 counts as success; 201, 204 or a redirect status all return
                // failure.
                if (HttpRequester.postData(context, url, data).code == HttpURLConnection.HTTP_OK) {
                    return Result.success();
                } else
                    return Result.failure();
            } else {
                NCLogger.w(TAG, " Network not available");
                return Result.failure();
            }
        } catch (Exception e) {
            // Catching here keeps any exception from escaping doWork; it is logged and turned into
            // a failure result.
            NCLogger.e(TAG, Utils.getStackTrace(e));
            return Result.failure();
        }
    }
}
