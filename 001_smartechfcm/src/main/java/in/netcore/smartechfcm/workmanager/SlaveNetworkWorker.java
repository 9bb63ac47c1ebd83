/*
 * Sends one event that WorkScheduler.enqueueNetworkTask has queued. For UPDATE events the payload
 * comes from the input data. For every other type it is the stored row, and open and delivered
 * events also get a worker tag. After an HTTP 200 the worker updates preferences for register and
 * profile-push events and deletes the row. A failed request, no network, an exception or a stop by
 * WorkManager resets the row status to 0. The worker never sets the status to 1 itself. It goes on
 * only when the stored status is something other than "0".
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.network.HttpRequester;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.Utils;

import org.json.JSONObject;

public class SlaveNetworkWorker extends Worker {
    private static final String TAG = SlaveNetworkWorker.class.getSimpleName();
    private DatabaseManager database = null;
    /**
     * A boxed Long, unboxed when it is passed to resetRow.
     */
    private Long pendingRowId =-1L;

    public SlaveNetworkWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            String url = getInputData().getString("workmanager_task_url");
            String data = getInputData().getString("workmanager_task_data");
            // For REGISTER this is still the record's real row id, because enqueueNetworkTask
            // builds the input before it replaces the id with -11.
            pendingRowId = getInputData().getLong("workmanager_task_db_row_id", -1);
            int type = getInputData().getInt("workmanager_task_type", -1);
            database = DatabaseManager.getInstance(context);

            // A row whose status has been reset to 0 is never sent from here. It is left for the
            // SlaveDBEventUploadWorker jobs that the sync sweep enqueues.
            if (database.getStoreForwardStatus(pendingRowId).equalsIgnoreCase("0")) {
                return Result.success();
            }

            String forwardData = database.getStoreForwardData(pendingRowId);
            String dataToSet;
            // update requests carry their payload in the input data, as they have no stored row
            if (EventType.UPDATE.getCode() == type) {
                // UPDATE is neither an open nor a delivered event, so annotateJson returns the
                // input data unchanged.
                dataToSet = annotateJson(data, pendingRowId, type);
            } else {
                dataToSet = annotateJson(forwardData, pendingRowId, type);
                // The payload is annotated before this empty check; parsing an empty string fails
                // inside annotateJson, which then returns the empty string as it came in.
                if (forwardData.isEmpty()) {
                    return Result.success();
                }
            }

            if (Utils.isNetworkConnected(context)) {
                IdLabelPair httpResponse = HttpRequester.postData(context, url, dataToSet);
                /* this forward has been sent successfully*/
                if (httpResponse.code == 200) {
                    // Only a register response is read for panelStatus and bar, and a missing
                    // panelStatus is stored as 1, a missing bar as 0.
                    if (type == EventType.REGISTER.getCode()) {
                        JSONObject jsonObject = new JSONObject(httpResponse.label);
                        // For example, a response of {"bar":3} stores an expired flag of 1 and a
                        // bar of 3.
                        NetcorePrefs.getInstance(getApplicationContext()).setExpiredFlag(jsonObject.optInt("panelStatus", 1));
                        NetcorePrefs.getInstance(getApplicationContext()).setBar(jsonObject.optInt("bar", 0));
                    }

                    if (type == EventType.PROFILE_PUSH.getCode()) {
                        NetcorePrefs.getInstance(getApplicationContext()).setShouldProcessProfilePush(false);
                    }

                    // Clearing pendingRowId after the delete keeps a later onStopped from
                    // resetting a row that is already gone.
                    if (database.deleteStoreForward(pendingRowId) > 0) {
                        pendingRowId = -1L;
                    }

                    return Result.success();
                } else {
                    resetRow(pendingRowId);
                    // Not a retry: the row, now at status 0, is picked up only by a later sync
                    // sweep.
                    return Result.failure();
                }
            } else {
                resetRow(pendingRowId);
                Log.w(TAG, "Netcore: Network not available");
                return Result.failure();
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
            resetRow(pendingRowId);
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        try {
          resetRow(pendingRowId);
        } catch (Exception e) {
          Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    // marks the row as no longer in progress
    private void resetRow(long row) {
        // Only ids above 0 are stored rows; -1 and other values of 0 or below are ignored.
        if (row > 0) {
            database.updateStoreForwardStatus(String.valueOf(row), 0);
        }
    }

    // adds the worker and row id to the payload of open and delivered events
    private String annotateJson(String jsonString, long pendingRowId, int type) {
        String resultJson = jsonString;
        // For example, row 7 with the open payload {"a":1} becomes {"a":1,"worker":"Network-->7"};
        // if parsing fails, the original string is returned.
        if (type == EventType.NOTIFICATION_OPEN.getCode() || type == EventType.NOTIFICATION_DELIVERED.getCode()) {
            try {
                JSONObject object = new JSONObject(jsonString);
                object.put("worker", "Network-->" + pendingRowId);
                resultJson = object.toString();
            } catch (Exception e) {
                Log.e(TAG, "Netcore Error: " + e.getMessage());
            }
        }
        return resultJson;
    }
}
