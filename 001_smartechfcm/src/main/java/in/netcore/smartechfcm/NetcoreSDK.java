/*
 * Static entry point that wires the SDK into an app and forwards every public call to
 * EventManager, InAppManager, PushHandler, NotificationStore or SdkPreferences. register stores
 * the account id, installs activity lifecycle callbacks and schedules background work. Those
 * callbacks count started activities to report foreground and background changes. The first resume
 * after registration runs setupSdk and trackAppOpen exactly once, guarded by the lock-protected
 * sdkResumed flag. Most public methods are synchronized on the class, so tracking calls from
 * different threads run one at a time, and most tracking is gated by
 * CommonUtils.isTrackingEnabled.
 */
package in.netcore.smartechfcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.inapp.InstallTracker;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.notification.SMTNotificationListener;
import in.netcore.smartechfcm.pushnotification.DeliveryTracker;
import in.netcore.smartechfcm.pushnotification.PushHandler;
import in.netcore.smartechfcm.pushnotification.channel.NotificationChannelHelper;
import in.netcore.smartechfcm.pushnotification.channel.SmtNotificationChannel;
import in.netcore.smartechfcm.db.NotificationStore;
import in.netcore.smartechfcm.util.CommonUtils;
import in.netcore.smartechfcm.util.ForegroundState;
import in.netcore.smartechfcm.util.SdkPreferences;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetcoreSDK {

    /**
     * Held only in this static field and null until setSMTNotificationListener is called;
     * getSMTNotificationListener returns it unchanged.
     */
    private static SMTNotificationListener notificationListener = null;

    private static final String TAG = NetcoreSDK.class.getSimpleName();
    /**
     * Set only after InAppManager is obtained in register, so later register calls update the
     * account id and return before adding a second set of lifecycle callbacks.
     */
    private static boolean sdkRegistered = false;
    private static boolean firstActivityCreated = false;
    /**
     * Guards sdkResumed, which lifecycle callbacks read and write outside the class-level
     * synchronized methods.
     */
    private static Object lock = new Object();
    /**
     * Becomes true on the first onActivityResumed after register and is never reset in this class,
     * so setup and app-open tracking run once per process.
     */
    private static boolean sdkResumed = false;

    /**
     * Obtains InAppManager before marking the SDK registered, then installs the lifecycle
     * callbacks and runs one-time initialization: CommonUtils setup, the listener flag from the
     * manifest and the push-amp work request.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void register(final Application application, String accountId) {
        final Context context = application.getApplicationContext();

        // The account id is written before the duplicate check, so calling register again with a
        // different id still updates it.
        SdkPreferences.getInstance(application).setAccountId(accountId);
        if (sdkRegistered) {
            return;
        }
        final InAppManager inAppManager;
        // If InAppManager cannot be created, registration aborts with sdkRegistered still false,
        // so a later register call tries again.
        try {
            inAppManager = InAppManager.getInstance(context);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
            return;
        }
        sdkRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {

                try {
                    if (!firstActivityCreated) {
                        firstActivityCreated = true;
                    }
                    // Session time is recorded on every activity creation, not only the first one.
                    inAppManager.recordSessionTime();
                } catch (Throwable e) {
                    Log.e(TAG, "Netcore Error: " + e.getMessage());
                }
            }

            public void onActivityStarted(Activity activity) {
                try {
                    startedActivityCount++;
                    // Counting starts rather than resumes: going from 0 to 1 started activity
                    // means the app came to the foreground, unless the last stop was a
                    // configuration change. Rotation example: the stop sets configurationChanging
                    // and drops the count from 1 to 0 without reporting background, then the
                    // restart brings it back to 1 without reporting foreground.
                    if (startedActivityCount == 1 && !configurationChanging) {
                        ForegroundState.setAppForeground(application.getApplicationContext(), true);
                    }
                    // Cleared on every start, so the flag suppresses only the one stop/start pair
                    // it was set for.
                    configurationChanging = false;
                    // The started activity becomes the current activity that track later hands to
                    // in-app rule evaluation.
                    InAppManager.setCurrentActivity(activity);
                    InAppManager.setActivityResumed(true);
                } catch (Throwable e) {
                    Log.e(TAG, "Netcore Error: " + e.getMessage());
                }
            }

            public void onActivityResumed(Activity activity) {
                try {
                    // The first resume after registration performs setup and sends the install or
                    // app-open event; every later resume clears the opened-from-notification flag
                    // instead.
                    if (!isResumed()) {
                        setupSdk(application.getApplicationContext());
                        trackAppOpen(application.getApplicationContext());
                        setResumed(true);
                    } else {
                        SdkPreferences.getInstance(activity).setOpenedFromNotification(false);
                    }
                    // ruleCount grows by one per resume and is reset to zero whenever any activity
                    // is destroyed.
                    InAppManager.ruleCount++;
                } catch (Throwable e) {
                    Log.e(TAG, "Netcore Error: " + e.getMessage());
                }
            }

            public void onActivityPaused(Activity activity) {
                try {
                    inAppManager.onActivityPaused(activity);
                } catch (Throwable e) {
                    Log.e(TAG, "Netcore Error: " + e.getMessage());
                }

            }

            public void onActivityStopped(Activity activity) {
                // Checked before decrementing so that a rotation is not reported as the app going
                // to the background.
                if (activity.isChangingConfigurations()) {
                    configurationChanging = true;
                }
                // The floor at zero keeps a stop without a counted start from making the count
                // negative.
                if (startedActivityCount > 0)
                    startedActivityCount--;
                if (startedActivityCount == 0 && !configurationChanging) {
                    ForegroundState.setAppForeground(application.getApplicationContext(), false);
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            public void onActivityDestroyed(Activity activity) {
                try {
                    InAppManager.ruleCount = 0;
                } catch (Throwable e) {
                    Log.e(TAG, "Netcore Error: " + e.getMessage());
                }
            }
        });
        // These run only on the first successful registration, because repeated calls return
        // earlier.
        CommonUtils.initialize(context);
        loadListenerSetting(context);
        WorkScheduler.enqueuePushAmp(context);
    }

    private static void setResumed(boolean resumed) {
        synchronized (lock) {
            sdkResumed = resumed;
        }
    }

    /**
     * Copies the flag under the lock so the callback sees a consistent value.
     */
    private static boolean isResumed() {
        boolean resumed;
        synchronized (lock) {
            resumed = sdkResumed;
        }
        return resumed;
    }

    /**
     * Evaluates in-app rules against the given activity, passing isEvent straight through: true
     * for named events, false for numeric ones. A null activity (none started yet) skips
     * evaluation, and failures are only logged.
     */
    private static void trackActivity(Context context, Activity activity, boolean isEvent) {

        try {
            InAppManager inAppManager = InAppManager.getInstance(context);
            if (activity != null) {
                inAppManager.evaluateEventRules(activity, isEvent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means no activity is
     * visible.
     */
    private static int startedActivityCount = 0;
    /**
     * Set when an activity stops because of a configuration change and consumed by the next start.
     */
    private static boolean configurationChanging = false;

    private static void refreshWorkManager(Context context) {
        WorkScheduler.enqueueDbSync();
    }

    /**
     * Records the package name and the context's class name, which StateListener later reads to
     * decide whether it can launch anything. Then it initializes foreground tracking and registers
     * the event manager. Called from the first resume and from setPushToken; an exception is
     * logged and leaves setup partly done.
     */
    private static synchronized void setupSdk(Context context) {
        try {
            SdkPreferences prefs = SdkPreferences.getInstance(context);
            prefs.setAppPackage(context.getPackageName());
            prefs.setEntryClassName(context.getClass().toString());

            ForegroundState.initialize(context);

            EventManager.getInstance(context).register(context);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    /**
     * Forwarded only when tracking is enabled; otherwise the call does nothing, as in profile and
     * logout.
     */
    public static synchronized void login(Context context) {

        if (CommonUtils.isTrackingEnabled(context)) {
            EventManager.getInstance(context).login(context);
        }
    }

    private static synchronized void trackAppOpen(Context context) {

        // A fresh install is reported through InstallTracker instead of the app-open event, so a
        // launch sends one or the other, never both.
        if (SdkPreferences.getInstance(context).isFreshInstall()) {
            InstallTracker.trackInstall(context);
        } else {
            // 21 is the app open event
            track(context, 21, "");
        }
    }

    public static synchronized void profile(Context context, JSONObject json) {

        if (CommonUtils.isTrackingEnabled(context)) {
            EventManager.getInstance(context).trackProfilePush(context, json);
        }
    }

    public static synchronized void logout(Context context) {

        if (CommonUtils.isTrackingEnabled(context)) {
            EventManager.getInstance(context).logout(context);
        }
    }

    /**
     * In-app state is updated and rules are evaluated even when tracking is disabled; only the
     * EventManager calls and the DB sync scheduling depend on the tracking check. Event type 20
     * also sets the event-rule flag and clears the login flag, and type 21 enables campaigns.
     */
    public static synchronized void track(Context context, int eventType, String eventValue) {
        SdkPreferences prefs = SdkPreferences.getInstance(context);
        if (eventType == 20) {
            InAppManager.setHasEventRule(true);
            prefs.setLoginFlag(Boolean.valueOf(false));
        }
        if (eventType == 21) {
            InAppManager.setCampaignEnabled(true);
        }
        InAppManager.setInAppEnabled(true);
        InAppManager.setEventType(eventType);
        InAppManager.setUserIdentity(eventValue);
        trackActivity(context, InAppManager.getCurrentActivity(), false);

        if (CommonUtils.isTrackingEnabled(context)) {
            EventManager.getInstance(context).update(context);
            EventManager.getInstance(context).trackAppEvent(context, eventType, eventValue);
            refreshWorkManager(context);
        }
    }

    /**
     * Unlike the numeric overload, everything here is skipped when tracking is disabled. The name
     * is lowercased first, so "Purchase" and "purchase" reach the in-app rules and EventManager as
     * the same event; eventName must be non-null.
     */
    public static synchronized void track(Context context, String eventName, String eventValue) {

        if (CommonUtils.isTrackingEnabled(context)) {
            eventName = eventName.toLowerCase();
            InAppManager.setInAppEnabled(true);
            InAppManager.setEventName(eventName);
            InAppManager.setUserIdentity(eventValue);
            trackActivity(context, InAppManager.getCurrentActivity(), true);
            EventManager.getInstance(context).trackNgnAppEvent(context, eventName, eventValue);
        }
    }

    public static JSONArray getNotifications(Context context) {
        // Uses a default limit of 10.
        return getNotifications(context, 10);
    }

    /**
     * @param limit number of notifications to return (default 10)
     */
    public static JSONArray getNotifications(Context context, int limit) {
        return NotificationStore.getInstance(context).getNotifications(context, limit);
    }

    public static boolean handleNotification(Context context, Map<String, String> payload) {
        boolean isNotificationHandled = false;
        try {
            // The payload's "data" entry arrives as a JSON string and is re-parsed into a nested
            // object before processing. A missing or malformed "data" value is logged and the
            // method returns false.
            JSONObject json = new JSONObject(payload);
            json.put("data", new JSONObject(json.getString("data")));
            isNotificationHandled = PushHandler.processPush(context, json, 0);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return isNotificationHandled;
    }

    public static void renderNotification(Context context, JSONObject payload) {
        try {
            // Exceptions from rendering are logged, not rethrown.
            PushHandler.handlePush(context, payload);
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    public static void optOut(Context context, boolean isOptOut) {
        SdkPreferences.getInstance(context).setOptOut(isOptOut);
    }

    public static void setUserLocation(Context context, Double latitude, Double longitude) {

        SdkPreferences prefs = SdkPreferences.getInstance(context);
        // When either coordinate is null the stored location is kept and only a warning is logged.
        // Values are stored as strings, so 12.5 becomes "12.5".
        if (context != null && latitude != null && longitude != null) {
            prefs.setLatitude(String.valueOf(latitude));
            prefs.setLongitude(String.valueOf(longitude));
        } else {
            Log.w(TAG, "Netcore: One or more location parameters are null");
        }
    }

    public static void setIdentity(Context context, String identity) {

        SdkPreferences prefs = SdkPreferences.getInstance(context);
        // The sync state of 1 and the identity-changed flag are set only when the identity
        // differs. Setting the same identity again still refreshes EventManager but does not mark
        // a change.
        if (!identity.equals(prefs.getIdentity())) {
            prefs.setSyncState(1);
            prefs.setIdentityChanged(true);
        }

        prefs.setIdentity(identity);
        EventManager.getInstance(context).refresh(context);
        // Inbox entries are updated to the new identity.
        NotificationStore.getInstance(context).updateIdentity(identity);
    }

    public static void clearIdentity(Context context) {
        SdkPreferences prefs = SdkPreferences.getInstance(context);
        // Only a non-empty stored identity counts as a change, so clearing twice marks just the
        // first call.
        if (!prefs.getIdentity().equals("")) {
            prefs.setSyncState(1);
            prefs.setIdentityChanged(true);
        }
        prefs.setIdentity("");
        EventManager.getInstance(context).refresh(context);
    }

    /**
     * Every call sets sync state 1, even when the token is unchanged, and then reruns setupSdk
     * with the application context.
     */
    public static void setPushToken(Context context, String token) {
        SdkPreferences.getInstance(context).setPushToken(token);
        SdkPreferences.getInstance(context).setSyncState(1);
        setupSdk(context.getApplicationContext());
    }

    public static String getPushToken(Context context) {
        return SdkPreferences.getInstance(context).getPushToken();
    }

    public static String getGUID(Context context) {
        GuidProvider guidProvider = GuidProvider.getInstance();
        return guidProvider.getGuid(context);
    }

    /**
     * True when PushHandler finds a transaction id in the payload.
     */
    public static boolean isNotificationFromNetcore(JSONObject payload) {

        return PushHandler.hasTransactionId(payload);
    }

    public static void getNotificationControl(Context context, JSONObject data, int pushId) {
        PushHandler.showPush(context, data, pushId);
    }

    public static void deliverNotificationEvent(Context context, JSONObject data, int pushId) {
        PushHandler.trackDelivery(context, data, pushId);
    }

    public static void openNotificationEvent(Context context, String tranId, String deeplinkValue) {
        // Behaves exactly like markNotificationAsRead.
        markNotificationAsRead(context, tranId, deeplinkValue);
    }

    /**
     * The deeplink and opened-from-notification flag are saved on every call. The read-status
     * update and the open event happen only while the stored status is "unread", so opening the
     * same notification a second time is not tracked again. Any exception, including from the
     * status lookup, is logged.
     */
    public static void markNotificationAsRead(final Context context, final String tranId, final String deeplinkValue) {
        try {

            saveDeeplink(context, deeplinkValue);
            if (NotificationStore.getInstance(context).getNotificationStatus(tranId).equals("unread")) {
                ArrayList<String> tranIds = new ArrayList<String>() {{
                    add(tranId);
                }};
                NotificationStore.getInstance(context).updateNotificationStatus(tranIds, "read");
                DeliveryTracker.trackEvent(context, EventType.NOTIFICATION_OPEN, tranId, deeplinkValue, null, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    private static void saveDeeplink(Context context, String deeplinkValue) {
        try {

            SdkPreferences prefs = SdkPreferences.getInstance(context);
            // A null deeplink is stored as an empty string. The timestamp records when the
            // notification was opened, alongside the flag that the next resume clears.
            if (deeplinkValue != null) {
                prefs.setDeeplink(Uri.parse(deeplinkValue).toString());
            } else {
                prefs.setDeeplink("");
            }
            prefs.setOpenedFromNotification(true);
            prefs.setNotificationOpenedAt(CommonUtils.getTimestamp());
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    public static void deleteNotification(Context context, List<String> tranId) {

        // Sets the status of every listed entry to "delete" in one call.
        NotificationStore.getInstance(context).updateNotificationStatus(tranId, "delete");
    }

    public static SMTNotificationListener getSMTNotificationListener() {
        return notificationListener;
    }

    public static void setSMTNotificationListener(SMTNotificationListener smtNotificationListener) {
        notificationListener = smtNotificationListener;
    }

    public static int getUnreadNotificationsCount(Context context) {
        // Counts entries whose status is "unread", the same status that markNotificationAsRead
        // checks.
        return NotificationStore.getInstance(context).countNotifications(context, "unread");
    }

    @Deprecated
    public static void setPushIcon(Context context, int pushIcon) {
        SdkPreferences.getInstance(context).setPushIcon(pushIcon);
    }

    @Deprecated
    public static int getPushIcon(Context context) {
        return SdkPreferences.getInstance(context).getPushIcon(context);
    }

    public static void setPushIconColor(Context context, int pushIconColor) {
        SdkPreferences.getInstance(context).setPushIconColor(pushIconColor);
    }

    public static void resetPushIconColor(Context context) {
        // Resetting means storing Color.GRAY.
        SdkPreferences.getInstance(context).setPushIconColor(Color.GRAY);
    }

    public static int getPushIconColor(Context context) {
        return SdkPreferences.getInstance(context).getPushIconColor();
    }

    private static void loadListenerSetting(Context context) {
        try {

            // Reads the manifest meta-data flag. When it is absent the stored setting is left
            // untouched, and any text other than "true" (ignoring case) stores false, as
            // Boolean.valueOf does. Errors are ignored.
            String metaValue = CommonUtils.getMetaData(context, "SMT_IS_NOTIFICATION_LISTENER_ENABLED");
            if (metaValue != null) {
                SdkPreferences.getInstance(context).setNotificationListenerEnabled(Boolean.valueOf(metaValue));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This and the three channel methods below forward directly to NotificationChannelHelper.
     */
    public static void createNotificationChannelGroup(Context context, String id, CharSequence name) {
        NotificationChannelHelper.createChannelGroup(context, id, name);
    }

    public static void createNotificationChannel(Context context, SmtNotificationChannel smtNotificationChannel) {
        NotificationChannelHelper.createChannel(context, smtNotificationChannel);
    }

    public static void deleteNotificationChannelGroup(Context context, String groupId) {
        NotificationChannelHelper.deleteChannelGroup(context, groupId);
    }

    public static void deleteNotificationChannel(Context context, String channelId) {
        NotificationChannelHelper.deleteChannel(context, channelId);
    }

}
