/*
 * Queues exception logs for delivery in the background, and reports exceptions directly only when
 * a stored preference allows it. enqueueLog copies an EventRecord's url and data, plus the event
 * type code, into WorkManager input Data. It then enqueues a one-time ExceptionLogWorker request,
 * which later posts that data. dispatchLog instead hands an ExceptionInfo to the EventManager
 * singleton.
 */
package in.netcore.smartechfcm.exception;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.Utils;

public class ExceptionLogScheduler {

    public static final String TAG = ExceptionLogScheduler.class.getSimpleName();

    /**
     * The Data keys must match the strings ExceptionLogWorker.doWork reads. Any exception while
     * building or enqueueing is logged and swallowed, so the caller never sees a failure.
     */
    public static void enqueueLog(Context context, EventType eventType, EventRecord eventLog) {
        try {

            WorkManager workManager = WorkManager.getInstance(context);

            // The worker posts the url and data as they are. The type code is stored, but
            // ExceptionLogWorker never reads it.
            Data data = new Data.Builder()
                    .putString("workmanager_task_url", eventLog.url)
                    .putString("workmanager_task_data", eventLog.data)
                    .putInt("workmanager_task_type", eventType.getCode())
                    .build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ExceptionLogWorker.class)
                    .setInputData(data)
                    .build();

            // The request has no network constraint, so the worker checks connectivity itself when
            // it runs.
            workManager.enqueue(workRequest);

        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }


    public static void dispatchLog(Context context, ExceptionInfo exceptionInfo) {
        NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);

        // NetcorePrefs defaults this flag to true, so exceptions are reported until the flag is
        // stored as false.
        if (netcorePrefs.getRemoteLogsEnabled()) {
            EventManager logClient = EventManager.getInstance(context);
            logClient.reportException(context, exceptionInfo);
        }
    }
}
