package in.netcore.smartechfcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.pushnotification.NotificationHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage object
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message != null)
            try {
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                // Messages without a data payload are ignored, so only data entries reach the
                // handlers.
                if (message.getData().size() > 0) {
                    final boolean isSilent = NetcorePrefs.getInstance(FirebaseMessagingService.this).getNotificationListenerEnabled();
                    // The data map becomes JSON with its "data" text parsed as an object. If that
                    // fails, the catch below only logs, and the message is not handled.
                    final JSONObject info = new JSONObject(message.getData());
                    info.put("data", new JSONObject(info.getString("data")));
                    // When the notification listener is enabled, the message goes to the silent
                    // handler instead.
                    if (isSilent)
                        NotificationHandler.processSilently(FirebaseMessagingService.this, info, 0);
                    else
                        NotificationHandler.checkAndRender(FirebaseMessagingService.this, info, 0);
                }
            } catch (JSONException e) {
                Log.e("FirebaseService", "Netcore Error: " + e.getMessage());
            }
    }

    /**
     * Called when FCM issues a new token: it is stored and registered.
     */
    @Override
    public void onNewToken(String token) {
        Smartech2.setFcmToken(getApplicationContext(), token);
    }
}
