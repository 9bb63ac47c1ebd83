package in.netcore.smartechfcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import in.netcore.smartechfcm.f.PushNotificationHandler;
import in.netcore.smartechfcm.g.PrefsHelper;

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
                    final boolean isSilent = PrefsHelper.getInstance(FirebaseMessagingService.this).isEnabled();
                    // The data map's text form is parsed as JSON. If parsing fails, the catch
                    // below only logs, and the message is not handled.
                    final JSONObject info = new JSONObject(message.getData().toString());
                    // When the PrefsHelper flag is enabled, the message goes to the silent handler
                    // instead.
                    if (isSilent)
                        PushNotificationHandler.handleMessageSilently(FirebaseMessagingService.this, info, 0);
                    else
                        PushNotificationHandler.handleMessage(FirebaseMessagingService.this, info, 0);
                }
            } catch (JSONException e) {
                Log.e("FirebaseService", "Netcore Error: " + e.getMessage());
            }
    }

}
