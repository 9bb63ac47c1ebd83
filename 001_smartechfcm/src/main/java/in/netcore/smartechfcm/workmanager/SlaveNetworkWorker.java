package in.netcore.smartechfcm.workmanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.db.NotificationStore;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.network.ApiClient;
import in.netcore.smartechfcm.util.HttpResponse;
import in.netcore.smartechfcm.util.SdkPreferences;
import in.netcore.smartechfcm.util.CommonUtils;

import org.json.JSONObject;

/**
 * Sends one request queued by WorkScheduler.enqueueNetworkTask and deletes its stored row after a
 * 200 response.
 */
public class SlaveNetworkWorker extends Worker {
    private static final String TAG = SlaveNetworkWorker.class.getSimpleName();
    private NotificationStore database = null;
    /**
     * Values of 0 or less mean no row is held, so resetRow and onStopped do nothing.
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
            pendingRowId = getInputData().getLong("workmanager_task_db_row_id", -1);
            int type = getInputData().getInt("workmanager_task_type", -1);
            database = NotificationStore.getInstance(context);

            // A status of "0" means the row has been released, as resetRow does. This job then
            // ends without sending, and a later sync picks the row up.
            if (database.getForwardStatus(pendingRowId).equalsIgnoreCase("0")) {
                return Result.success();
            }

            String forwardData = database.getForwardJsonData(pendingRowId);
            String dataToSet;
            // register and update requests carry their payload in the input data
            if (EventType.REGISTER.getValue() == type || EventType.UPDATE.getValue() == type) {
                // For these types the row's stored JSON is not sent.
                dataToSet = annotateJson(data, pendingRowId, type);
            } else {
                dataToSet = annotateJson(forwardData, pendingRowId, type);
                if (forwardData.isEmpty()) {
                    return Result.success();
                }
            }

            if (CommonUtils.isNetworkAvailable(context)) {
                HttpResponse httpResponse = ApiClient.post(context, url, dataToSet);
                /* this forward has been sent successfully*/
                if (httpResponse.statusCode == 200) {
                    // Only a register response is read for panelStatus, and a missing field is
                    // stored as 1.
                    if (type == EventType.REGISTER.getValue()) {
                        JSONObject jsonObject = new JSONObject(httpResponse.body);
                        SdkPreferences.getInstance(getApplicationContext()).setPanelStatus(jsonObject.optInt("panelStatus", 1));
                    }

                    // A profile push that got a 200 clears the stored pending flag.
                    if (type == EventType.PROFILE_PUSH.getValue()) {
                        SdkPreferences.getInstance(getApplicationContext()).setProfilePushPending(false);
                    }

                    // Clearing the id after the delete stops onStopped from resetting a deleted
                    // row.
                    if (database.deleteForward(pendingRowId) > 0) {
                        pendingRowId = -1L;
                    }

                    return Result.success();
                } else {
                    // Any status other than 200 releases the row so a later sync can retry it.
                    resetRow(pendingRowId);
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

    /**
     * WorkManager calls this when the job is cancelled or its constraints stop holding. Releasing
     * the row lets a later sync send it.
     */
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
        if (row > 0) {
            database.updateForwardStatus(String.valueOf(row), 0);
        }
    }

    // adds the worker and row id to the payload of event types 6 and 9
    private String annotateJson(String jsonString, long pendingRowId, int type) {
        String resultJson = jsonString;
        // For example, row 42 gets "worker":"Network-->42". If the JSON can't be parsed, the
        // payload is sent unchanged.
        if (type == 6 || type == 9) {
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
