/*
 * Fetches pending notifications from the server, passes the response body to PushAmplifier and
 * adjusts the periodic push-amp schedule from the result. The query is built from NetcorePrefs
 * values: app id, push id and the last sync time in seconds. After an HTTP OK reply the worker
 * waits 20 seconds, processes the body, and then stores the current time as the new sync time. Any
 * exception cancels the whole periodic schedule, so nothing runs again until schedulePushAmp is
 * called.
 */
package in.netcore.smartechfcm.worker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.pushamp.PushAmpResponse;
import in.netcore.smartechfcm.pushamp.PushAmplifier;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.UrlBuilder;
import in.netcore.smartechfcm.network.HttpRequester;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class SlavePushAmpWorker extends Worker {
    public static final String TAG = SlavePushAmpWorker.class.getSimpleName();

    public SlavePushAmpWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String appId = NetcorePrefs.getInstance(getApplicationContext()).getAppId();
            String guid = NetcorePrefs.getInstance(getApplicationContext()).getPushId();
            // Last sync time in seconds, written at the end of each successful run and sent as the
            // "lts" query value.
            long lts = NetcorePrefs.getInstance(getApplicationContext()).getPaLts();

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("appid", appId);
            hashMap.put("guid", guid);
            hashMap.put("lts", String.valueOf(lts));
            hashMap.put("type", "android");
            hashMap.put("sdkversion", "2.0.10");

            String url = UrlBuilder.getNotificationsUrl(hashMap);
            IdLabelPair httpResponse = HttpRequester.get(url);
            // A failed request keeps the schedule and the last sync time, so the next run asks
            // for the same pushes again.
            if (httpResponse.code != HttpURLConnection.HTTP_OK)
                return Result.failure();

            // Blocks this worker thread for a fixed 20 seconds between the fetch and the
            // processing of its body.
            Thread.sleep(20000);

            PushAmpResponse serverStatus = PushAmplifier.amplifyNotifications(getApplicationContext(), httpResponse.label);

            // The two checks run in this order, so a response with pushAmpEnabled false and
            // rescheduleRequired true cancels and then re-enqueues, leaving the schedule active at
            // the current frequency.
            if (!serverStatus.pushAmpEnabled)
                WorkScheduler.cancelPushAmp();

            if (serverStatus.rescheduleRequired)
                WorkScheduler.schedulePushAmp(getApplicationContext());

            // remember the time of this sync in seconds
            NetcorePrefs.getInstance(getApplicationContext()).setPaLts(Utils.currentTimeMillis() / 1000);
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
            // Unlike a non-OK reply, which keeps the schedule, an exception removes the periodic
            // job entirely.
            WorkScheduler.cancelPushAmp();
            return Result.failure();
        }
    }
}
