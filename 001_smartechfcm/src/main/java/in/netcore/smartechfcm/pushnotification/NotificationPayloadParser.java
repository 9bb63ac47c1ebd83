/*
 * Converts a push's "data" object into a NotificationContent, and builds the broadcast that a tap
 * on the notification sends. NotificationHandler.displayNotification calls parsePayload first. For
 * a plain notification it then calls createContentIntent with the same content, so the tap carries
 * exactly the deeplink, trid, custom payload and pnMeta parsed here. NotificationGenerator reads
 * the same fields for its action-button intents.
 */
package in.netcore.smartechfcm.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import in.netcore.smartechfcm.StateListener;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.model.NotificationContent;
import in.netcore.smartechfcm.model.StringPair;
import in.netcore.smartechfcm.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPayloadParser {

    public static final String TAG = NotificationPayloadParser.class.getSimpleName();

    /**
     * Never returns null. Any exception stops parsing, so later fields, such as action buttons,
     * are left unset. The sound becomes soundUri, the "type" carouselType, and the customPayload
     * object its JSON text.
     */
    static NotificationContent parsePayload(final Context context, final JSONObject payload) {
        NotificationContent notificationPayload = new NotificationContent();
        try {

            // The text fields all use optString, so a missing key becomes "" rather than null.
            final String nTitle = payload.optString("title");
            final String nMessage = payload.optString("message");
            final String nSubtitle = payload.optString("subtitle");
            // optBoolean gives false when "sound" is missing or not boolean, which disables sound
            // entirely.
            final boolean nSoundAvailable = payload.optBoolean("sound");
            final String nImage = payload.optString("image");
            final String nDeeplink = payload.optString("deeplink");
            final String nTrid = payload.optString("trid");
            final String channelId = payload.optString("aChannelId");
            final String carouselType = payload.optString("type");
            // optJSONArray returns null when the key is missing or is not an array. Both later
            // checks, here and in displayNotification, treat null like no list.
            final JSONArray nActionButton = payload.optJSONArray("actionButton");
            final JSONArray carouselImagePayload = payload.optJSONArray("carousel");

            Uri soundUri = null;
            // A sound file is looked up only when sound is on. If it does not resolve, the system
            // default notification sound is used.
            if (nSoundAvailable) {
                soundUri = Utils.getRawResourceUri(context, payload.optString("soundFile"));
                if (soundUri == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            notificationPayload.setTitle(nTitle);
            notificationPayload.setMessage(nMessage);
            notificationPayload.setSubtitle(nSubtitle);
            notificationPayload.setImageUrl(nImage);
            notificationPayload.setDeeplink(nDeeplink);
            notificationPayload.setTrid(nTrid);
            notificationPayload.setSoundUri(soundUri);
            notificationPayload.setCarousel(carouselImagePayload);
            notificationPayload.setChannelId(channelId);
            notificationPayload.setCarouselType(carouselType);
            // pnMeta stays null when absent or not an object. Both intent builders check for null
            // before adding it.
            notificationPayload.setPnMeta(payload.optJSONObject(Keys.pnMetaKey));

            // has() is true even when the value is not an object. In that case the value's own
            // text is kept.
            if (payload.has("customPayload")) {
                JSONObject topObj = payload.optJSONObject("customPayload");
                // For example, {"customPayload":{"a":1}} stores the text {"a":1}, while
                // {"customPayload":"x"} stores x. Without the key, the custom payload is never
                // set.
                String customPayload = topObj != null ? topObj.toString() : payload.optString("customPayload");
                notificationPayload.setCustomPayload(customPayload);
            }

            // An empty array is treated like a missing one, so actions stay unset rather than
            // becoming an empty list.
            if (nActionButton != null && nActionButton.length() > 0) {
                final ArrayList<StringPair> actionButtons = new ArrayList<>();
                // One element that is not an object aborts the whole list, and no action buttons
                // are set.
                for (int i = 0; i < nActionButton.length(); i++) {
                    final JSONObject jsonObject = nActionButton.getJSONObject(i);
                    // A missing name or deeplink becomes an empty string, so the button is still
                    // added.
                    final String nActionName = jsonObject.optString("actionName", "");
                    final String nActionDeeplink = jsonObject.optString("actionDeeplink", "");
                    // The key is the button label and the value its deeplink.
                    // NotificationGenerator reads them back as the action title and the "deeplink"
                    // extra.
                    StringPair actionButton = new StringPair(nActionName, nActionDeeplink);
                    actionButtons.add(actionButton);
                }
                notificationPayload.setActions(actionButtons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationPayload;
    }

    /**
     * The content intent of a notification: a broadcast to StateListener with the push's deeplink,
     * trid, custom payload and pnMeta. Returns null if building the intent throws.
     */
    public static PendingIntent createContentIntent(final Context context, final NotificationContent notificationPayload) {
        // Stays null if anything below throws; the notification is then built with a null content
        // intent.
        PendingIntent contentIntent = null;
        try {
            Bundle bundle = new Bundle();
            // Bundle.putString accepts null values, so a content whose custom payload was never
            // set still builds, and the receiver reads null for that key.
            bundle.putString("deeplink", notificationPayload.getDeeplink());
            bundle.putString("trid", notificationPayload.getTrid());
            bundle.putString("customPayload", notificationPayload.getCustomPayload());
            if (notificationPayload.getPnMeta() != null) {
                bundle.putString(Keys.pnMetaKey, notificationPayload.getPnMeta().toString());
            }
            Intent intent = new Intent(context, StateListener.class);
            // This action distinguishes the tap broadcast from NotificationGenerator's button
            // broadcasts, which set no action.
            intent.setAction("in.netcore.smartechfcm.NOTIFICATION_LISTENER");
            // Lets the broadcast reach the app even while it is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtras(bundle);
            // The request code is the current time cast to int, so each notification usually gets
            // its own PendingIntent and keeps its own extras. FLAG_CANCEL_CURRENT replaces any
            // intent that has the same code; FLAG_IMMUTABLE is required from Android 12.
            contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return contentIntent;
    }
}
