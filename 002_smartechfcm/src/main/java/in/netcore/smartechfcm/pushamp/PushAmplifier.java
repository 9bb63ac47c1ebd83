/*
 * Parses a push-amplification server response, saves its polling frequency, and hands each listed
 * notification to NotificationHandler. Each notification object is tagged with the push-amp
 * gateway source code. When it has a customPayload, that payload also gets an isAmplified flag.
 * The object is then wrapped under a "data" key before dispatch. The result reports whether the
 * feature is on, whether the stored frequency changed, and the frequency itself. Any failure is
 * logged and yields a disabled, unchanged result with frequency 15.
 */
package in.netcore.smartechfcm.pushamp;

import android.content.Context;

import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.pushnotification.NotificationHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushAmplifier {

    public static final String logTag = PushAmplifier.class.getSimpleName();

    // Stores the frequency and reports whether it differed from the saved one
    private static boolean savePaFrequency(Context context, int frequency) {
        if (frequency != NetcorePrefs.getInstance(context).getPaFrequency()) {
            NetcorePrefs.getInstance(context).setPaFrequency(frequency);
            return true;
        }

        return false;
    }

    
    public static PushAmpResponse amplifyNotifications(Context context, String responseJson) {
        try {
            JSONObject response = new JSONObject(responseJson);

            // When the keys are absent, pa_enable defaults to 0 (disabled) and pa_freq defaults to
            // 15.
            int paEnabled = response.optInt("pa_enable", 0);
            int paFrequency = response.optInt("pa_freq", 15);

            // The frequency is saved before any notification is dispatched, so it stays stored
            // even when a later step throws and the fallback result is returned.
            boolean isFrequencyChanged = savePaFrequency(context, paFrequency);

            JSONArray notifications = response.optJSONArray("notifications");
            boolean isListenerOn = NetcorePrefs.getInstance(context).getNotificationListenerEnabled();

            // The null check in the loop condition turns a missing notifications array into zero
            // iterations instead of an error.
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject payload = new JSONObject();
                JSONObject notifData = notifications.optJSONObject(i);
                notifData.put(Keys.gwSourceKey, GatewaySource.GW_SOURCE_PUSH_AMP.getCode());

                JSONObject customPayload = notifData.optJSONObject("customPayload");
                if (customPayload != null) {
                    customPayload.put("isAmplified", 1);
                }

                payload.put("data", notifData);

                // The listener preference is read once before the loop, so the same choice between
                // silent processing and rendering applies to every notification in this response.
                if (isListenerOn) {
                    NotificationHandler.processSilently(context, payload, 1);
                } else {
                    NotificationHandler.checkAndRender(context, payload, 1);
                }
            }

            return new PushAmpResponse(paEnabled == 1, isFrequencyChanged, paFrequency);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }

        return new PushAmpResponse(false, false, 15);
    }
}
