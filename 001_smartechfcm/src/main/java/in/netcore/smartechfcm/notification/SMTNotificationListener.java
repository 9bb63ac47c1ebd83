/*
 * Declares the callback through which the library hands each stored push payload, together with
 * its isAmplified flag, to the app.
 */
package in.netcore.smartechfcm.notification;

import org.json.JSONObject;

/**
 * Set by the app (Smartech.setSMTNotificationListener) when SMT_IS_NOTIFICATION_LISTENER_ENABLED is
 * true: it then receives each stored push instead of the library showing it, and may show it with
 * Smartech.renderNotification.
 */
public interface SMTNotificationListener {
    void getSmartechNotifications(JSONObject payload, int isAmplified);
}
