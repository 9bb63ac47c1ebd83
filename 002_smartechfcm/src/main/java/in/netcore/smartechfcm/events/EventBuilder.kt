/*
 * Builds flat key-value maps for analytics events, either from an explicit id, name and optional
 * payload or from an in-app campaign's multi-event rule, using the shared Keys entries for id,
 * name and time.
 */
package `in`.netcore.smartechfcm.events

import android.content.Context
import `in`.netcore.smartechfcm.model.Keys
import `in`.netcore.smartechfcm.prefs.NetcorePrefs
import `in`.netcore.smartechfcm.inapp.InAppTypes.LaunchEvent
import `in`.netcore.smartechfcm.inapp.model.InAppCampaign.MultiEventRule
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

object EventBuilder {
    /**
     * Null name and payload become empty strings rather than being left out. The payload map is
     * wrapped in a JSONObject, the time is epoch milliseconds stored as a string, and the retry
     * count starts at 0.
     */
    @JvmStatic
    fun createEventParams(
        context: Context,
        eventId: Int,
        eventName: String?,
        payload: HashMap<String, Any>?
    ): HashMap<String, Any> {

        val prefs = NetcorePrefs.getInstance(context)
        return HashMap<String, Any>().apply {
            put(Keys.eventIdKey, eventId)
            put(Keys.eventNameKey, eventName ?: "")
            put(Keys.eventTimeKey, System.currentTimeMillis().toString())
            put(Keys.retryKey, 0)
            put(Keys.identityKey, if (prefs.identity.isNotEmpty()) prefs.identity else "")
            put(Keys.payloadKey, payload?.let { JSONObject(it) } ?: "")
        }
    }

    /**
     * Example: a rule named "App Launch" matches APP_LAUNCH ignoring case, so it gets id 21 and
     * name "app launch". The rule's eventTime is copied unchanged.
     */
    fun createMultiEventParams(multiEventsRules: MultiEventRule): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            with(multiEventsRules) {
                // Launch events have fixed event ids; any other event gets 0
                val eventId = when {
                    eventName.equals(LaunchEvent.APP_LAUNCH.label, true) -> 21
                    eventName.equals(LaunchEvent.FIRST_APP_LAUNCH.label, true) -> 20
                    else -> 0
                }

                put(Keys.eventIdKey, eventId)
                put(Keys.eventNameKey, eventName.lowercase(Locale.getDefault()))
                put(Keys.eventTimeKey, eventTime)
            }
        }
    }
}
