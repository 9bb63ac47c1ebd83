/*
 * Entry point for incoming FCM messages: converts a non-empty data payload to JSON, parses its
 * "data" entry as a nested object, and hands the result to NotificationHandler. It goes there
 * silently when the stored notification-listener preference is on, and for rendering otherwise.
 */
package in.netcore.smartechfcm.pushnotification;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import in.netcore.smartechfcm.prefs.NetcorePrefs;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM messages and hands their data map to NotificationHandler; messages without data keys are
 * ignored.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            if (message != null) {
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                // Notification-only messages with an empty data map stop here.
                if (message.getData().size() > 0) {
                    boolean isListenerEnabled = NetcorePrefs.getInstance(this).getNotificationListenerEnabled();
                    JSONObject obj = new JSONObject(message.getData());
                    // The "data" value arrives as a JSON string and is replaced by the parsed
                    // object; a missing or malformed entry throws JSONException, so nothing is
                    // handed on and only an error is logged.
                    obj.put("data", new JSONObject(obj.getString("data")));
                    if (isListenerEnabled) {
                        NotificationHandler.processSilently(this,obj,0);
                    } else {
                        NotificationHandler.checkAndRender(this,obj,0);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }
}
