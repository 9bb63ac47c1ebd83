/*
 * Sends a notification event to EventManager after choosing the push token that matches the
 * gateway the push came through. Delivered and opened events each go to their own EventManager
 * method. Callers such as NotificationHandler.trackDelivery supply the pnMeta, trid and gateway
 * source read from the push's "data" object.
 */
package in.netcore.smartechfcm.pushnotification;

import android.content.Context;

import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.prefs.NetcorePrefs;

import org.json.JSONObject;

/**
 * Sends a notification's delivered or opened event, with the push token of the gateway it came
 * through.
 */
public class NotificationEventDispatcher {

    /**
     * Event types other than NOTIFICATION_DELIVERED and NOTIFICATION_OPEN are ignored. The reply
     * text is not sent by either event.
     */
    public static void trackEvent(Context context, JSONObject pnMeta, EventType eventType, String trid,
                                  String deeplink, String reply, int isAmplified, GatewaySource gatewaySource) {
        NetcorePrefs prefs = NetcorePrefs.getInstance(context);
        // Only a push from the Xiaomi gateway uses the Xiaomi token. Every other source, FCM
        // included, uses the stored registration id.
        String token = gatewaySource == GatewaySource.GW_SOURCE_XIAOMI ? prefs.getXiaomiToken() : prefs.getRegId();
        if (eventType == EventType.NOTIFICATION_DELIVERED) {
            EventManager.getInstance(context).trackNotificationDelivered(context, pnMeta, token, trid,
                    isAmplified, gatewaySource);
        } else if (eventType == EventType.NOTIFICATION_OPEN) {
            // The deeplink reaches EventManager only for open events; the delivered call above
            // does not take it.
            EventManager.getInstance(context).trackNotificationOpen(context, pnMeta, token, trid, deeplink,
                    isAmplified, gatewaySource);
        }
    }
}
