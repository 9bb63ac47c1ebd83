/*
 * Exposes one shared entry object whose methods check their arguments, log a warning under one tag
 * when an argument is null or empty or a context is missing, and otherwise forward the call to
 * Smartech2. Most methods read the context from a weak reference held by the shared instance.
 * Because that context can be collected at any time, each of those methods can fall back to a
 * warning or a default return value. Other methods take a context argument and ignore the stored
 * one. Getters return neutral defaults such as "", 0, false, Color.GRAY or an empty collection,
 * never null. The instance comes only from getInstance, which builds it once; nothing in this
 * class clears it.
 */
package `in`.netcore.smartechfcm

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.content.Context
import android.graphics.Color
import android.location.Location
import androidx.annotation.Keep
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxRequest
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener
import `in`.netcore.smartechfcm.model.Keys
import `in`.netcore.smartechfcm.util.Utils
import `in`.netcore.smartechfcm.inapp.InAppCustomHTMLListener
import `in`.netcore.smartechfcm.logger.NCLogger
import `in`.netcore.smartechfcm.notification.SMTNotificationListener
import `in`.netcore.smartechfcm.pushnotification.channel.SMTNotificationChannel
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor means getInstance is the only way to obtain an object. The context is
 * held weakly, so this object does not keep it alive. Each method calls contextRef.get() afresh
 * rather than caching the result.
 */
class Smartech private constructor(private val contextRef: WeakReference<Context>) {

    /**
     * Every warning and error logged by this class uses this tag.
     */
    private val logTag = "Netcore"

    /**
     * Uses the application's own context rather than contextRef. The id passed on is whatever
     * Utils.getMetaData returns for the key SMT_APP_ID. A null application only produces a
     * warning.
     */
    fun initializeSdk(application: Application?) {
        application?.let {
            Smartech2.initialize(application, Utils.getMetaData(application.applicationContext, "SMT_APP_ID"))
        } ?: NCLogger.w(logTag, "Application instance is null.")
    }

    /**
     * An empty token is rejected the same way as null, so "" never reaches Smartech2.setFcmToken.
     * A collected context is reported before the token is looked at.
     */
    fun setDevicePushToken(token: String?) {
        val context = contextRef.get()
        context?.let {
            if(token.isNullOrEmpty())
                NCLogger.w(logTag, "Push token is null or empty.")
            else
                Smartech2.setFcmToken(it, token)
        }?: NCLogger.w(logTag, "Set device push token failed, Context is null.")
    }

    /**
     * Uses the passed context, not the stored reference, so it still works after the stored
     * context has been collected.
     */
    fun fetchAlreadyGeneratedFcmToken(context: Context?) {
        context?.let {
            Smartech2.fetchFcmToken(context)
        }?: NCLogger.w(logTag, "Context is null.")
    }

    /**
     * "" is also the result when the stored context is gone, so callers should treat an empty
     * string as "no token available".
     */
    fun getDevicePushToken(): String {
        return contextRef.get()?.let {
            Smartech2.getPushToken(it)
        }?: ""
    }

    fun login(userIdentity: String?) {
        val context = contextRef.get()
        context?.let {
            if(userIdentity.isNullOrEmpty())
                NCLogger.w(logTag, "User identity null or empty.")
            else {
                Smartech2.setUserIdentity(it, userIdentity)
                // The identity is stored before the login is tracked. A null or empty identity
                // tracks no login and leaves the stored identity unchanged.
                Smartech2.trackLogin(it)
            }
        } ?: NCLogger.w(logTag, "Login failed, Context is null.")
    }

    fun logoutAndClearUserIdentity(clearUserIdentity: Boolean) {
        val context = contextRef.get()
        context?.let {
            // The logout is always tracked. The stored identity is removed only when
            // clearUserIdentity is true, so passing false keeps the user for the next login.
            Smartech2.trackLogout(it)
            if (clearUserIdentity)
                Smartech2.clearUserIdentity(it)
        } ?: NCLogger.w(logTag, "Logout failed, Context is null.")
    }

    /**
     * Unlike login, this stores the identity without tracking a login event.
     */
    fun setUserIdentity(userIdentity: String?) {
        val context = contextRef.get()
        context?.let {
            if(userIdentity.isNullOrEmpty())
                NCLogger.w(logTag, "User identity null or empty.")
            else
                Smartech2.setUserIdentity(it, userIdentity)
        } ?: NCLogger.w(logTag, "Set user identity failed, Context is null.")
    }

    /**
     * Removes the identity without tracking a logout. logoutAndClearUserIdentity(true) does both.
     */
    fun clearUserIdentity() {
        val context = contextRef.get()
        context?.let {
            Smartech2.clearUserIdentity(it)
        } ?: NCLogger.w(logTag, "Clear user identity failed, Context is null.")
    }

    /**
     * Returns "" when the stored context has been collected.
     */
    fun getUserIdentity(): String {
        return contextRef.get()?.let {
            Smartech2.getUserIdentity(it)
        } ?: ""
    }

    /**
     * An empty map is rejected as well as null. Any exception thrown while building the JSONObject
     * or inside Smartech2 is caught and logged, so this method never throws to its caller.
     */
    fun updateUserProfile(eventPayLoad: HashMap<String, Any?>?) {
        try {
            val context = contextRef.get()
            context?.let {
                if (eventPayLoad.isNullOrEmpty())
                    NCLogger.w(logTag, "Profile event payload is empty.")
                else
                    Smartech2.updateUserProfile(it, JSONObject(eventPayLoad))

            }
                ?: NCLogger.w(logTag, "Update user profile, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * The return inside let exits handlePushNotification directly with processPayload's result, so
     * the following false is reached only when notificationData is null. The string is first
     * turned into a map by Utils.jsonToMap; if anything throws, the catch logs it and yields
     * false. A false result therefore cannot distinguish null data, a collected context, an
     * exception, or a false from processPayload.
     */
    fun handlePushNotification(notificationData: String?): Boolean {
        return try {
            val context = contextRef.get()
            context?.let {
                if(notificationData != null)
                    return Smartech2.processPayload(context, Utils.jsonToMap(notificationData))
                false
            }?: false
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
            false
        }
    }

    /**
     * Only a null payload is rejected; an empty map is sent, unlike updateUserProfile. The payload
     * is nested one level down and sent as a string. For a map of "price" to 10, the string is an
     * object with the single key Keys.payloadKey whose value is {"price":10}.
     */
    fun trackEvent(eventName: String?, eventPayLoad: HashMap<String, Any?>?) {
        try {
            val context = contextRef.get()
            context?.let {
                if (eventName.isNullOrEmpty())
                    NCLogger.w(logTag, "Event name null or empty.")
                else if(eventPayLoad != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put(Keys.payloadKey, JSONObject(eventPayLoad))
                    Smartech2.trackEvent(it, eventName, jsonObj.toString())
                }
                else NCLogger.w(logTag, "Event payload is null.")
            } ?: NCLogger.w(logTag, "Event tracking failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Only latitude and longitude are forwarded. Other Location fields, such as accuracy or time,
     * are not passed on.
     */
    fun setUserLocation(location: Location?) {
        try {
            val context = contextRef.get()
            context?.let {
                if (location != null)
                    Smartech2.setLocation(it, location.latitude, location.longitude)
                else
                    NCLogger.w(logTag, "Location instance is null.")
            } ?: NCLogger.w(logTag, "Set user location failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Returns "" when the stored context has been collected.
     */
    fun getDeviceUniqueId(): String {
        return contextRef.get()?.let {
            Smartech2.getDeviceUniqueId(it)
        } ?: ""
    }

    /**
     * The null check on the arguments runs before the context is read. An empty groupId passes
     * this check, whereas deleteNotificationChannelGroup rejects empty ids.
     */
    fun createNotificationChannelGroup(groupId: String?, groupName: CharSequence?) {
        try {

            if(groupId == null || groupName == null) {
                NCLogger.w(logTag, "GroupId or GroupName is null")
                return
            }

            val context = contextRef.get()
            context?.let {
                Smartech2.createChannelGroup(it, groupId, groupName)
            }
                ?: NCLogger.w(logTag, "Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Exceptions thrown while the channel is created are caught and logged, not thrown.
     */
    fun createNotificationChannel(smtNotificationChannel: SMTNotificationChannel?) {
        try {
            val context = contextRef.get()
            context?.let {
                if (smtNotificationChannel != null)
                    Smartech2.createNotificationChannel(it, smtNotificationChannel)
                else NCLogger.w(logTag, "Create notification channel failed, Context is null.")
            } ?: NCLogger.w(logTag, "Create notification channel failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Both a null and an empty groupId are rejected before Smartech2 is called.
     */
    fun deleteNotificationChannelGroup(groupId: String?) {
        val context = contextRef.get()
        context?.let {
            if (groupId.isNullOrEmpty())
                NCLogger.w(logTag, "GroupId is empty or null")
            else Smartech2.deleteChannelGroup(it, groupId)
        } ?: NCLogger.w(logTag, "Delete notification channel group failed, Context is null.")
    }

    fun deleteNotificationChannel(channelId: String?) {
        val context = contextRef.get()
        context?.let {
            if (channelId.isNullOrEmpty())
                NCLogger.w(logTag, "Channel id is null or empty.")
            else Smartech2.deleteChannel(it, channelId)
        } ?: NCLogger.w(logTag, "Delete notification channel failed, Context is null.")
    }

    /**
     * The flag is forwarded as given; true and false go through the same call.
     */
    fun optOut(optOutFlag: Boolean) {
        val context = contextRef.get()
        context?.let {
            Smartech2.setOptOut(it, optOutFlag)
        } ?: NCLogger.w(logTag, "Opting failed, Context is null.")
    }

    /**
     * false is returned when the context is gone, as well as for a real false from getOptOutStatus.
     */
    fun getOptOutStatus(): Boolean {
        return contextRef.get()?.let {
            Smartech2.getOptOutStatus(it)
        } ?: false
    }

    /**
     * iconColor is forwarded unchecked, so any Int, including 0, reaches Smartech2.
     */
    fun setPushIconColor(iconColor: Int) {
        val context = contextRef.get()
        context?.let {
            Smartech2.setPushIconColor(it, iconColor)
        } ?: NCLogger.w(logTag, "Set push icon color failed, Context is null.")
    }

    fun resetPushIconColor() {
        val context = contextRef.get()
        context?.let {
            Smartech2.resetPushIconColor(it)
        } ?: NCLogger.w(logTag, "Reset push icon color failed, Context is null.")
    }

    /**
     * Color.GRAY is returned only when the stored context is gone; otherwise the value comes from
     * Smartech2.getPushIconColor.
     */
    fun getPushIconColor(): Int {
        return contextRef.get()?.let {
            Smartech2.getPushIconColor(it)
        } ?: Color.GRAY
    }

    /**
     * notificationCount is forwarded unchecked. With no context, a new empty JSONArray is
     * returned.
     */
    fun getNotifications(notificationCount: Int): JSONArray {
        return contextRef.get()?.let {
            Smartech2.getPushNotifications(it, notificationCount)
        } ?: JSONArray()
    }

    /**
     * Uses the passed context. A null or empty trid list is rejected before any call, and
     * exceptions are caught and logged.
     */
    fun deleteNotification(context: Context?, tridList: List<String>?) {
        try {
            context?.let {
                if (tridList.isNullOrEmpty())
                    NCLogger.w(logTag, "Trid list is null or empty.")
                else Smartech2.deleteNotifications(context, tridList)
            } ?: NCLogger.w(logTag, "Delete notification failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Both overloads return 0 when the passed context is null, the same value as when nothing is
     * unread.
     */
    fun getUnreadNotificationsCount(context: Context?): Int {
        return context?.let {
            Smartech2.getUnreadCount(context)
        } ?: 0
    }

    fun getUnreadNotificationsCount(context: Context?, notificationCount: Int): Int {
        return context?.let {
            Smartech2.getUnreadCount(context, notificationCount)
        } ?: 0
    }

    /**
     * With a null listener, nothing is passed to Smartech2, so whatever listener it already holds
     * stays in place.
     */
    fun setSMTNotificationListener(listener: SMTNotificationListener?) {
        listener?.let {
            Smartech2.setNotificationListener(it)
        } ?: NCLogger.w(logTag, "SMTNotificationListener instance is null.")
    }

    fun getSMTNotificationListener(): SMTNotificationListener {
        return Smartech2.getNotificationListener()
    }

    /**
     * The inner warning fires only when the context exists but obj is null. A null context logs
     * only the outer warning.
     */
    fun renderNotification(context: Context?, obj: JSONObject?) {
        context?.let {
            obj?.let {
                Smartech2.renderPayload(context, it)
            } ?: NCLogger.w(logTag, "Payload json is null.")
        } ?: NCLogger.w(logTag, "Render notification failed, Context is null.")
    }

    /**
     * run passes the payload as the receiver. The elvis branch is a lambda invoked at once with
     * (), so the null case logs a warning and then evaluates to false.
     */
    fun isNotificationFromNetcore(objPayload: JSONObject?): Boolean {
        return objPayload?.run {
            Smartech2.isNotificationFromNetcore(this)
        } ?: {
            NCLogger.w(logTag, "Payload is null")
            false
        }()
    }

    /**
     * isAmplified is passed straight through with no range check. Exceptions are caught and
     * logged.
     */
    fun deliverNotificationEvent(context: Context?, jsonObject: JSONObject?, isAmplified:Int) {
        try {
            context?.let {
                jsonObject?.let {
                    Smartech2.processInboxPush(context, jsonObject, isAmplified)
                }
                    ?: NCLogger.w(logTag, "Json payload is null.")
            } ?: NCLogger.w(logTag, "Deliver notification event failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * trId, deeplink and jsonPayload must all be non-null, while pnMeta may be null. Empty strings
     * pass the null check. The payload string must also pass Utils.isValidJson before the click is
     * handed on.
     */
    fun openNotificationEvent(context: Context?, pnMeta: JSONObject?, trId: String?, deeplink: String?, jsonPayload: String?) {
        try {
            context?.let {
                if(trId != null && deeplink != null && jsonPayload != null) {
                    if (Utils.isValidJson(jsonPayload))
                        Smartech2.handleNotificationClick(context, pnMeta, trId, deeplink, jsonPayload)
                    else NCLogger.w(logTag, "Json payload not valid.")
                } else {
                    NCLogger.w(logTag, "trid  or deeplink or payload is null")
                }

            } ?: NCLogger.w(logTag, "Open notification event failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * This overload takes an already parsed payload, so no string validity check is done.
     */
    fun openNotificationEvent(context: Context?, jsonPayload: JSONObject?) {
        try {
            context?.let {
                if(jsonPayload != null)
                   Smartech2.handleNotificationClick(context, jsonPayload)
                else NCLogger.w(logTag, "Json payload is null.")
            } ?: NCLogger.w(logTag, "Open notification event failed, Context is null.")
        } catch (exception: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(exception))
        }
    }

    /**
     * Two fallbacks give an empty list: one for a null context and one for a null result from
     * Smartech2, so callers never receive null. Each fallback is a new ArrayList.
     */
    fun getAllNotificationChannelGroups(context: Context?): MutableList<NotificationChannelGroup> {
        return context?.let {
            Smartech2.getNotificationChannelGroups(context) ?: ArrayList()
        } ?: ArrayList()
    }

    /**
     * Same double fallback as the channel-group getter, so callers always receive a non-null list.
     */
    fun getAllNotificationChannels(context: Context?): MutableList<NotificationChannel> {
        return context?.let {
            Smartech2.getNotificationChannels(context) ?: ArrayList()
        } ?: ArrayList()
    }

    /**
     * Returns nothing; it forwards json and isAmplified to Smartech2.processPushNotification once
     * both the context and json are non-null.
     */
    fun getNotificationControl(context: Context?, json: JSONObject?, isAmplified:Int) {
        context?.let {
            if(json != null)
            Smartech2.processPushNotification(context, json, isAmplified)
            else NCLogger.w(logTag, "JSON payload is null.")
        } ?: NCLogger.w(logTag, "Get notification control failed, Context is null.")
    }

    /**
     * level is forwarded with no range check.
     */
    fun setDebugLevel(level: Int) {
        val context = contextRef.get()
        context?.let {
            Smartech2.setDebugLevel(it, level)
        } ?: NCLogger.w(logTag, "Context is null.")
    }

    /**
     * Only the context is checked. The token is forwarded as given, including null or empty.
     */
    fun setXiaomiPushToken(ctx: Context?, xiaomiToken: String?) {
        ctx?.let {
            Smartech2.setXiaomiToken(ctx, xiaomiToken)
        } ?: NCLogger.w(logTag, "Set Xiaomi token failed, Context is null.")
    }

    /**
     * Returns "" when ctx is null.
     */
    fun getXiaomiPushToken(ctx: Context?): String {
       return ctx?.let {
            Smartech2.getXiaomiToken(ctx)
        } ?: ""
    }

    /**
     * payload is not checked here and goes to processXiaomiPayload as given. A null ctx yields
     * false.
     */
    fun handleXiaomiNotification(ctx: Context?, payload: String?): Boolean {
        return ctx?.let { Smartech2.processXiaomiPayload(ctx, payload) } ?: false
    }

    /**
     * The payload must be non-null and is passed on without further checks.
     */
    fun deliverXiaomiNotificationEvent(context: Context?, payload: JSONObject?) {
        context?.let {
            if(payload != null)
                Smartech2.processXiaomiInboxPush(context, payload)
            else
                NCLogger.w(logTag, "JSON payload is null.")
        } ?: NCLogger.w(logTag, "Deliver Xiaomi notification failed, Context is null.")
    }

    /**
     * Same checks as deliverXiaomiNotificationEvent, ending in the click handler instead.
     */
    fun openXiaomiNotificationEvent(context: Context?, payload: JSONObject?) {
        context?.let {
            if(payload != null)
                Smartech2.handleXiaomiNotificationClick(context, payload)
            else
                NCLogger.w(logTag, "JSON payload is null.")
        } ?: NCLogger.w(logTag, "Open Xiaomi notification failed, Context is null.")
    }

    /**
     * The listener parameter is non-null by type, so no check is made before it is set.
     */
    fun setInAppCustomHTMLListener(listener: InAppCustomHTMLListener) {
        Smartech2.setInAppListener(listener)
    }

    /**
     * The result is a WeakReference, so get() may return null and callers must check it.
     */
    fun getInAppCustomHTMLListener(): WeakReference<InAppCustomHTMLListener> {
        return Smartech2.getInAppListener()
    }

    /**
     * Only the context and request are checked; the listener may be null and is passed on as is.
     * The four methods below follow the same pattern and differ only in which Smartech2 fetch they
     * call.
     */
    fun getBoxxReco(context: Context?, smtBoxxRequest: SMTBoxxRequest?, smtBoxxResponseListener: SMTBoxxResponseListener?) {
        context?.let {
            smtBoxxRequest?.let {
                Smartech2.fetchBoxxRecommendation(context, smtBoxxRequest, smtBoxxResponseListener)
            } ?: NCLogger.w(logTag, "SMTBoxxRequest object is null.")
        } ?: NCLogger.w(logTag, "Get Boxx recommendation failed, Context is null.")
    }

    fun getBoxxBestSellerReco(context: Context?, smtBoxxRequest: SMTBoxxRequest?, smtBoxxResponseListener: SMTBoxxResponseListener?) {
        context?.let {
            smtBoxxRequest?.let {
                Smartech2.fetchBoxxBestSeller(context, smtBoxxRequest, smtBoxxResponseListener)
            } ?: NCLogger.w(logTag, "SMTBoxxRequest object is null.")
        } ?: NCLogger.w(logTag, "Get Boxx recommendation failed, Context is null.")
    }

    fun getBoxxNewProductsReco(context: Context?, smtBoxxRequest: SMTBoxxRequest?, smtBoxxResponseListener: SMTBoxxResponseListener?) {
        context?.let {
            smtBoxxRequest?.let {
                Smartech2.fetchBoxxNewProducts(context, smtBoxxRequest, smtBoxxResponseListener)
            } ?: NCLogger.w(logTag, "SMTBoxxRequest object is null.")
        } ?: NCLogger.w(logTag, "Get Boxx recommendation failed, Context is null.")
    }

    fun getBoxxRecentlyViewedReco(context: Context?, smtBoxxRequest: SMTBoxxRequest?, smtBoxxResponseListener: SMTBoxxResponseListener?) {
        context?.let {
            smtBoxxRequest?.let {
                Smartech2.fetchBoxxRecentlyViewed(context, smtBoxxRequest, smtBoxxResponseListener)
            } ?: NCLogger.w(logTag, "SMTBoxxRequest object is null.")
        } ?: NCLogger.w(logTag, "Get Boxx recommendation failed, Context is null.")
    }

    /**
     * Like the other Boxx methods, a null context logs the shared "recommendation failed" warning.
     */
    fun getBoxxTrendingReco(context: Context?, smtBoxxRequest: SMTBoxxRequest?, smtBoxxResponseListener: SMTBoxxResponseListener?) {
        context?.let {
            smtBoxxRequest?.let {
                Smartech2.fetchBoxxTrending(context, smtBoxxRequest, smtBoxxResponseListener)
            } ?: NCLogger.w(logTag, "SMTBoxxRequest object is null.")
        } ?: NCLogger.w(logTag, "Get Boxx recommendation failed, Context is null.")
    }

    /**
     * Returns the same weak reference this instance holds, not a copy, so callers see it cleared
     * when the context is collected.
     */
    fun getContext(): WeakReference<Context> = contextRef

    @Keep
    companion object {

        @Volatile
        private var instance: Smartech? = null

        // Double-checked locking on the class so only one instance is ever built
        @JvmStatic
        fun getInstance(context: WeakReference<Context>): Smartech {
            // Only the first call's context is used; later calls return the existing instance and
            // ignore their argument. The second null check inside the lock stops two threads that
            // both saw null from each building an instance.
            return instance ?: synchronized(Smartech::class.java) {
                instance ?: buildInstance(context).also { instance = it }
            }
        }

        private fun buildInstance(context: WeakReference<Context>) =
            Smartech(context)
    }
}
