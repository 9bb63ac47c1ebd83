package in.netcore.smartechfcm.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import in.netcore.smartechfcm.StateListener;
import in.netcore.smartechfcm.model.ActionButton;
import in.netcore.smartechfcm.model.NotificationPayload;
import in.netcore.smartechfcm.util.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPayloadHelper {

    public static final String TAG = NotificationPayloadHelper.class.getSimpleName();

    /**
     * Never returns null. Any exception stops parsing, so later fields, such as action buttons,
     * are left unset.
     */
    static NotificationPayload parsePayload(final Context context, final JSONObject payload) {
        NotificationPayload notificationPayload = new NotificationPayload();
        try {

            final String nTitle = payload.optString("title");
            final String nBody = payload.optString("message");
            // optBoolean gives false when "sound" is missing or not boolean, which disables sound
            // entirely.
            final boolean nSoundAvailable = payload.optBoolean("sound");
            final String nIcon = payload.optString("image");
            final String nDeeplink = payload.optString("deeplink");
            final String nTrid = payload.optString("trid");
            final String channelId = payload.optString("aChannelId");
            final String carouselType = payload.optString("type");
            final JSONArray nActionButton = payload.optJSONArray("actionButton");
            final JSONArray carouselImagePayload = payload.optJSONArray("carousel");

            Uri soundUri = null;
            // A sound file is looked up only when sound is on. If it does not resolve, the system
            // default notification sound is used.
            if (nSoundAvailable) {
                soundUri = CommonUtils.getSoundUri(context, payload.optString("soundFile"));
                if (soundUri == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            notificationPayload.setTitle(nTitle);
            notificationPayload.setMessage(nBody);
            notificationPayload.setImage(nIcon);
            notificationPayload.setDeeplink(nDeeplink);
            notificationPayload.setTrid(nTrid);
            notificationPayload.setSoundUri(soundUri);
            notificationPayload.setCarousel(carouselImagePayload);
            notificationPayload.setSoundEnabled(nSoundAvailable);
            notificationPayload.setChannelId(channelId);
            notificationPayload.setType(carouselType);

            // has() is true even when the value is not an object. In that case optJSONObject
            // returns null and toString throws, so the outer catch skips the action buttons.
            if (payload.has("customPayload")) {
                JSONObject topObj = payload.optJSONObject("customPayload");
                String custom_payload = topObj.toString();
                notificationPayload.setCustomPayload(custom_payload);
            }

            if (nActionButton != null && nActionButton.length() > 0) {
                final ArrayList<ActionButton> actionButtons = new ArrayList<>();
                // One element that is not an object aborts the whole list, and no action buttons
                // are set.
                for (int i = 0; i < nActionButton.length(); i++) {
                    final JSONObject jsonObject = nActionButton.getJSONObject(i);
                    // A missing name or deeplink becomes an empty string, so the button is still
                    // added.
                    final String nActionName = jsonObject.optString("actionName", "");
                    final String nActionDeeplink = jsonObject.optString("actionDeeplink", "");
                    ActionButton activity = new ActionButton(nActionName, nActionDeeplink);
                    actionButtons.add(activity);
                }
                notificationPayload.setActionButtons(actionButtons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationPayload;
    }

    /**
     * Returns null if building the intent throws.
     */
    public static PendingIntent createPendingIntent(final Context context, final NotificationPayload notificationPayload) {
        PendingIntent mContentIntent = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("deeplink", notificationPayload.getDeeplink());
            bundle.putString("trid", notificationPayload.getTrid());
            bundle.putString("customPayload", notificationPayload.getCustomPayload());
            Intent notificationListener = new Intent(context, StateListener.class);
            notificationListener.setAction("in.netcore.smartechfcm.NOTIFICATION_LISTENER");
            // Lets the broadcast reach the app even while it is in the stopped state.
            notificationListener.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationListener.putExtras(bundle);
            // The request code is the current time cast to int, so each notification usually gets
            // its own PendingIntent and keeps its own extras. FLAG_CANCEL_CURRENT replaces any
            // intent that has the same code.
            mContentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), notificationListener, PendingIntent.FLAG_CANCEL_CURRENT);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return mContentIntent;
    }
}
