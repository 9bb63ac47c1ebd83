/*
 * Acts as the static entry point that host apps call to set up push messaging, track users and
 * events, and manage stored notifications and channels. initialize() registers activity lifecycle
 * callbacks that drive the shared static state: a count of started activities opens and closes
 * sessions, and the first resume after setup sends device info and syncs in-app rules. Tokens from
 * both gateways, identity changes and opt-out live in NetcorePrefs. Changes there mark
 * registrations as pending, and EventManager then sends them. Incoming payloads are normalised
 * into JSONObjects and handed to NotificationHandler. Opens are written back to DatabaseManager
 * and tracked once per notification.
 */
package in.netcore.smartechfcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.boxx.BoxxApi;
import in.netcore.smartechfcm.boxx.http.HttpRequestThread;
import in.netcore.smartechfcm.boxx.request.BoxxCacheRequests;
import in.netcore.smartechfcm.boxx.model.SMTBoxxRequest;
import in.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener;
import in.netcore.smartechfcm.events.EventBuilder;
import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.network.HttpMethod;
import in.netcore.smartechfcm.prefs.GuidHelper;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.SessionManager;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.inapp.InAppCustomHTMLListener;
import in.netcore.smartechfcm.inapp.tasks.FetchRules.FetchRulesTask;
import in.netcore.smartechfcm.inapp.tasks.SyncRules.SyncRulesTask;
import in.netcore.smartechfcm.inapp.eligibility.InAppEligibility;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.notification.SMTNotificationListener;
import in.netcore.smartechfcm.pushnotification.NotificationEventDispatcher;
import in.netcore.smartechfcm.pushnotification.NotificationHandler;
import in.netcore.smartechfcm.pushnotification.channel.NotificationChannelHelper;
import in.netcore.smartechfcm.pushnotification.channel.SMTNotificationChannel;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the state below is shared process-wide and lives from the first call
 * until the process dies.
 */
public class Smartech2 {
    private static final String TAG = Smartech2.class.getSimpleName();
    /**
     * Guards only appInForeground. The other lifecycle fields are touched from the callbacks
     * without this lock.
     */
    private static final Object LOCK = new Object();
    /**
     * A strong static reference, so a listener set here stays reachable until it is replaced with
     * another value or null.
     */
    private static SMTNotificationListener notificationListener = null;
    /**
     * Flips to true once, inside the synchronized initialize(), so the lifecycle callbacks and the
     * scheduling that follows them are registered at most once per process.
     */
    private static boolean sdkInitialized = false;
    private static boolean activityCreated = false;
    /**
     * Becomes true on the first onActivityResumed after initialisation. Only that first resume
     * sends device info and fetches in-app rules.
     */
    private static boolean appInForeground = false;
    /**
     * Number of activities started but not yet stopped. The 0→1 and 1→0 transitions open and close
     * a session.
     */
    private static int activityCount = 0;
    /**
     * Set when an activity stops because of a configuration change such as rotation. The
     * stop/start pair around the recreated activity then does not end and restart the session.
     */
    private static boolean changingConfigurations = false;
    @Nullable
    private static WeakReference<Activity> currentActivityRef;
    /**
     * Starts as an empty weak reference rather than null, so getInAppListener().get() returns null
     * instead of throwing before any listener is set.
     */
    private static WeakReference<InAppCustomHTMLListener> inAppListenerRef = new WeakReference<>(null);

    /* -------------------- Session & Lifecycle Management -------------------- */

    /**
     * Initializes the SDK. Call this method from your Application class.
     *
     * @param application The Application instance of your app.
     * @param appId       The app id, from the SMT_APP_ID meta-data.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void initialize(@NonNull final Application application,
                                               @NonNull final String appId) {
        // The app id is persisted before the validity check. It is therefore stored even when the
        // check fails and the method returns without initialising.
        NetcorePrefs.getInstance(application).setAppId(appId);
        if (!Utils.isValidAppId(application)) {
            return;
        }

        // Runs on every call that passes the app-id check, including repeated calls after the SDK
        // is already initialised.
        GuidHelper.initGuid(application);

        // Repeated calls return here, so the callbacks are not registered twice and session
        // counting is not doubled. Because the method is synchronized, two threads cannot both
        // pass this guard.
        if (sdkInitialized) {
            return;
        }
        sdkInitialized = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                try {
                    if (!activityCreated) {
                        activityCreated = true;
                    }
                } catch (Exception e) {
                    NCLogger.e(TAG, Utils.getStackTrace(e));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                try {
                    activityCount++;
                    // Example of a rotation: the old activity stops with changingConfigurations
                    // set, and the count goes 1→0 without closing the session. The new instance
                    // starts, the count goes 0→1 but the flag suppresses a new session, and the
                    // flag is then cleared below.
                    if (activityCount == 1 && !changingConfigurations) {
                        SessionManager.updateSession(application.getApplicationContext(), true);
                        NotificationHandler.syncChannelState(application.getApplicationContext());
                    }
                    // Cleared on every start, so a configuration-change flag only shields the one
                    // stop/start pair it belongs to.
                    changingConfigurations = false;
                    setCurrentActivity(activity);
                } catch (Exception e) {
                    NCLogger.e(TAG, Utils.getStackTrace(e));
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                try {
                    // The first resume after initialisation sends device info and syncs in-app
                    // rules. It then marks the app as foreground so later resumes take the else
                    // branch.
                    if (!isAppForeground()) {
                        sendDeviceInfo(application.getApplicationContext());
                        fetchInAppMessages(application.getApplicationContext());
                        setAppForeground(true);
                    } else {
                        // On later resumes this clears the launch-from-notification flag that
                        // saveDeeplink sets. A later first-resume check in fetchInAppMessages will
                        // then not treat the launch as a notification open.
                        NetcorePrefs.getInstance(activity).setAppLaunchOnOpen(false);
                    }
                } catch (Exception e) {
                    NCLogger.e(TAG, Utils.getStackTrace(e));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                InAppEligibility.getInstance().onActivityPaused();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Read before the count is decremented, so the check just below already knows
                // whether this stop belongs to a configuration change.
                if (activity.isChangingConfigurations()) {
                    changingConfigurations = true;
                }
                // Clamped at zero, so a stop with no matching counted start cannot drive the count
                // negative.
                if (activityCount > 0) {
                    activityCount--;
                }
                if (activityCount == 0 && !changingConfigurations) {
                    SessionManager.updateSession(application.getApplicationContext(), false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // These run only once, on the call that first sets sdkInitialized.
        Utils.fetchAdvertisingId(application.getApplicationContext());
        enableNotificationListener(application.getApplicationContext());
        WorkScheduler.schedulePushAmp(application.getApplicationContext());
        NCLogger.i(TAG, " Initialized SDK for " + getDeviceUniqueId(application.getApplicationContext())
                + " with version " + "2.5.6");
    }

    /**
     * Reads an optional manifest meta-data value. If it is absent, the stored preference is left
     * unchanged. If present, Boolean.parseBoolean gives true only for "true" in any letter case,
     * so any other text stores false.
     */
    private static void enableNotificationListener(Context context) {
        try {
            String boolVal;
            boolVal = Utils.getMetaData(context, "SMT_IS_NOTIFICATION_LISTENER_ENABLED");
            if (boolVal != null) {
                NetcorePrefs.getInstance(context).setNotificationListenerEnabled(Boolean.parseBoolean(boolVal));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Checks whether an activity is being tracked.
     *
     * @return will be true if an activity is tracked.
     */
    public static boolean isActivityRunning() {
        // Reflects the lifecycle count above. It stays false until initialize() has registered the
        // callbacks and at least one activity has started.
        return activityCount > 0;
    }

    private static void setAppForeground(boolean foreground) {
        synchronized (LOCK) {
            appInForeground = foreground;
        }
    }

    private static boolean isAppForeground() {
        synchronized (LOCK) {
            return appInForeground;
        }
    }

    /**
     * Gets the current running activity.
     *
     * @return The current running activity.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivityRef == null ? null : currentActivityRef.get();
    }

    private static void setCurrentActivity(@Nullable Activity activity) {
        // Passing null clears the reference entirely instead of wrapping null.
        currentActivityRef = activity == null ? null : new WeakReference<>(activity);
    }

    private static void initWorkManager(Context context) {
        // Called after each logged event, so periodic DB sync is (re)scheduled by WorkScheduler
        // whenever events are tracked.
        WorkScheduler.schedulePeriodicDbSync(context);
    }

    /**
     * Stores the package and context class name that StateListener later needs before it will
     * handle notification clicks. It then resets the session and registers tokens for both
     * gateways.
     */
    private static synchronized void sendDeviceInfo(Context context) {
        try {
            NetcorePrefs prefs = NetcorePrefs.getInstance(context);
            prefs.setRegisteredAppPkg(context.getPackageName());
            // This is the class of the passed context (the application context in the lifecycle
            // path). StateListener treats an empty value as "not yet registered".
            prefs.setRegisteredAppClass(context.getClass().toString());
            long currentTime = new Date().getTime();
            // Re-flags both tokens for registration only when Utils.hoursBetween reports more than
            // 24 hours. A gap of exactly 24 does not qualify, because the comparison is strict.
            // The stored date then moves to now, so the next re-flag needs another full day.
            if (Utils.hoursBetween(currentTime, prefs.getLastRegisterShouldProcessedDate()) > 24) {
                // Mark the tokens for registration again after 24 hours
                prefs.setShouldProcess(1);
                prefs.setShouldProcessXiaomi(1);
                prefs.setLastRegisterShouldProcessedDate(currentTime);
            }

            // The session is reset before token registration, so the registration calls run under
            // the fresh session.
            SessionManager.resetSession(context);
            // For FCM
            EventManager.getInstance(context).registerToken(context, GatewaySource.GW_SOURCE_FCM);

            // For Xiaomi device
            EventManager.getInstance(context).registerToken(context, GatewaySource.GW_SOURCE_XIAOMI);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Logs event code 21 only when the app was not opened from a notification. saveDeeplink sets
     * that flag on a notification open. Rule sync runs in both cases.
     */
    private static synchronized void fetchInAppMessages(Context context) {
        if (!NetcorePrefs.getInstance(context).getAppLaunchOnOpen()) {
            logEvent(context, 21, "");
        }
        new SyncRulesTask(context).execute();
    }

    /**
     * Builds event parameters and runs the in-app eligibility check. When the payload is valid
     * JSON with an object under Keys.payloadKey, that object becomes the parameter map; otherwise
     * the map is null. The event name is lowercased, so "AddToCart" and "addtocart" are matched
     * the same way.
     */
    private static void recordInAppEvent(Context context, int eventType, String eventName, String payload) {
        try {
            HashMap map = null;
            if (Utils.isValidJson(payload)) {
                JSONObject eventPayload = new JSONObject(payload).optJSONObject(Keys.payloadKey);
                if (eventPayload != null) {
                    map = Utils.jsonToHashMap(eventPayload);
                }
            }
            HashMap eventMap = EventBuilder.createEventParams(context, eventType, eventName.toLowerCase(), map);
            InAppEligibility.getInstance().checkEligibility(eventMap);
        } catch (JSONException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        // This is outside the try, so the cache GET still fires when payload parsing threw.
        // HttpRequestThread runs it on its own thread, so this call does not block.
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            new HttpRequestThread(HttpMethod.GET, BoxxCacheRequests.buildCacheUrl(context), null, null).start();
        }
    }

    /* -------------------- FCM Methods -------------------- */

    /**
     * Fetches the existing FCM push token if none is stored yet.
     */
    public static void fetchFcmToken(final Context context) {
        try {
            // Returns silently when the Firebase dependency is missing, so apps without it can
            // still call this.
            if (!Utils.isFirebaseAvailable()) {
                return;  // Gradle dependency for Firebase not available
            }
            final NetcorePrefs nPrefs = NetcorePrefs.getInstance(context);
            String regId = nPrefs.getRegId();
            // TextUtils.isEmpty treats null and "" alike, so a token is requested only when
            // nothing usable is stored.
            if (!(TextUtils.isEmpty(regId))) {
                NCLogger.d(TAG, " FCM token already present.");
            } else {
                // The request is asynchronous. The listener stores the token later, and only when
                // the task succeeds with a non-null result. Failures are just logged and are not
                // retried here.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    NCLogger.d(TAG, "Firebase getInstanceId failed.");
                                    return;
                                }
                                if (task.getResult() != null) {
                                    final String token = task.getResult().getToken();
                                    nPrefs.setRegId(token);
                                    NCLogger.d(TAG, "Existing FCM token fetched.");
                                }
                            }
                        });
            }
        } catch (Exception e) {
            NCLogger.e(TAG, " Fetching FCM token failed.");
        }
    }

    /**
     * Returns the stored FCM push token.
     *
     * @param context The application context.
     * @return The push token string.
     */
    @Nullable
    public static String getPushToken(@NonNull Context context) {
        return NetcorePrefs.getInstance(context).getRegId();
    }

    /**
     * Sets FCM push token.
     *
     * @param context Application context.
     * @param token   Push token generated by Firebase.
     */
    public static void setFcmToken(@NonNull Context context, @NonNull String token) {
        // The token is stored and flagged for processing before registerToken runs, so
        // registration happens for the new token even if the same value was stored before.
        NetcorePrefs.getInstance(context).setRegId(token);
        NetcorePrefs.getInstance(context).setShouldProcess(1);
        EventManager.getInstance(context).registerToken(context, GatewaySource.GW_SOURCE_FCM);
    }

    /* -------------------- Client Side Trigger Methods -------------------- */

    /**
     * Tracks the login of the stored user identity.
     *
     * @param context Application context.
     */
    public static synchronized void trackLogin(@NonNull Context context) {
        // Like the other tracking methods, this does nothing when Utils.isPushAllowed returns
        // false for the context.
        if (Utils.isPushAllowed(context)) {
            EventManager.getInstance(context).trackLogin(context);
        }
    }

    /**
     * Tracks the logout of the stored user identity.
     *
     * @param context Application context.
     */
    public static synchronized void trackLogout(@NonNull Context context) {
        if (Utils.isPushAllowed(context)) {
            EventManager.getInstance(context).trackLogout(context);
        }
    }

    /**
     * Should be called when user profile data should be processed.
     *
     * @param context Application context.
     * @param profile Formatted profile data in a JSON object.
     */
    public static synchronized void updateUserProfile(@NonNull Context context,
                                                        @NonNull JSONObject profile) {
        if (Utils.isPushAllowed(context)) {
            EventManager.getInstance(context).trackProfile(context, profile);
        }
    }

    /**
     * Should be called when an in-app event (like purchases) needs to be tracked.
     *
     * @param context           Application context.
     * @param eventType Event type code.
     * @param payload   Formatted event data in serialized JSON string.
     */
    public static synchronized void logEvent(@NonNull Context context,
                                             int eventType,
                                             @NonNull String payload) {
        if (Utils.isPushAllowed(context)) {
            // The allowed-code check gates only the in-app eligibility path. The device update,
            // event tracking and work scheduling below run for every event type.
            if (Utils.isAllowedCode(eventType)) {
                recordInAppEvent(context, eventType, "", payload);
            }
            EventManager.getInstance(context).updateDevice(context);
            EventManager.getInstance(context).trackAppEvent(context, eventType, payload);
            initWorkManager(context);
        }
    }

    /**
     * Should be called when a custom event needs to be tracked.
     *
     * @param context   Application context.
     * @param eventName Custom event name.
     * @param payload   Formatted event data in serialized JSON string.
     */
    public static synchronized void trackEvent(@NonNull Context context,
                                               @NonNull String eventName,
                                               @Nullable String payload) {
        // An empty name is rejected before the permission check. Custom events then enter the
        // in-app path with type 0.
        if (!Utils.isNotEmpty(eventName)) {
            NCLogger.w(TAG, "Event name null or empty.");
            return;
        }
        if (Utils.isPushAllowed(context)) {
            recordInAppEvent(context, 0, eventName, payload);
            EventManager.getInstance(context).trackNgnEvent(context, eventName, payload);
        }
    }

    /**
     * Gets stored push notifications.
     *
     * @param context Application context.
     * @param limit   Limit of number of notifications to be fetched.
     *                @Note If the limit value is equal to or below 0, it returns empty JSON array.
     */
    @NonNull
    public static JSONArray getPushNotifications(@NonNull Context context, int limit) {
        // A non-positive limit returns a fresh empty array without touching the database.
        if (limit <= 0) {
            return new JSONArray();
        } else {
            return DatabaseManager.getInstance(context).getNotifications(context, limit);
        }
    }

    /**
     * Processes a push payload received as a map.
     *
     * @param context Application context.
     * @param payload Push payload.
     */
    public static boolean processPayload(@NonNull Context context, @NonNull Map<String, String> payload) {
        try {
            // The map's "data" value arrives as a JSON string and is replaced by the parsed
            // object. For example, {"data":"{\"a\":1}"} becomes {"data":{"a":1}}. A missing or
            // malformed "data" throws, is caught below, and yields false.
            final JSONObject json = new JSONObject(payload);
            json.put("data", new JSONObject(json.getString("data")));
            return NotificationHandler.checkAndRender(context, json, 0);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Stores, shows and tracks a push payload received as a JSON object.
     *
     * @param context     Application context.
     * @param payload     Push payload in a JSON object.
     * @param isAmplified 1 for a push fetched by push amplification, else 0.
     */
    public static void processPushNotification(@NonNull Context context, @NonNull JSONObject payload, int isAmplified) {
        // Unlike processPayload, this drops the boolean that checkAndRender returns, and
        // exceptions are not caught here.
        NotificationHandler.checkAndRender(context, payload, isAmplified);
    }

    /**
     * Processes a push payload received as a JSON object.
     *
     * @param context Application context.
     * @param payload Push payload in a JSON object.
     */
    public static void renderPayload(@NonNull Context context, @NonNull JSONObject payload) {
        try {
            NotificationHandler.renderPayload(context, payload);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Stores the user's opt-out flag: true opts out of push notifications and tracking, false opts in.
     */
    public static void setOptOut(@NonNull Context context, boolean optOut) {
        NetcorePrefs.getInstance(context).setUserOptout(optOut);
    }

    /**
     * Returns the user's opt-out flag: true while the user is opted out.
     */
    public static boolean getOptOutStatus(@NonNull Context context) {
        return (NetcorePrefs.getInstance(context).getUserOptout());
    }

    /**
     * Set latitude and longitude of the current location of user.
     */
    public static void setLocation(@Nullable Context context, @Nullable Double latitude, @Nullable Double longitude) {
        final NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);
        // Any null argument leaves the stored coordinates unchanged. Valid values are stored as
        // text via String.valueOf, for example 19.07 becomes "19.07".
        if ((context == null) || (latitude == null) || (longitude == null)) {
            NCLogger.w(TAG, " One or more location parameters are null");
            return;
        }
        netcorePrefs.setUserLatitude(String.valueOf(latitude));
        netcorePrefs.setUserLongitude(String.valueOf(longitude));
    }

    /**
     * Adds the user identity to the current device id details.
     *
     * @param context  The application context.
     * @param identity The user identity.
     *                 @Note This method should be called once you have an identified user.
     */
    public static void setUserIdentity(@Nullable Context context, @Nullable String identity) {
        try {
            final NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);
            // A null identity makes the whole method a no-op.
            if (identity != null) {
                // Only a changed identity re-flags both token registrations and the profile push.
                // Setting the same value again just refreshes EventManager, updates the database
                // and refetches rules.
                if (!identity.equals(netcorePrefs.getIdentity())) {
                    netcorePrefs.setShouldProcess(1);
                    netcorePrefs.setShouldProcessXiaomi(1);
                    netcorePrefs.setShouldProcessProfilePush(true);
                }
                netcorePrefs.setIdentity(identity);
                EventManager.getInstance(context).refresh(context);

                // Stored notifications are re-tagged with the new identity, and then in-app rules
                // are refetched for that user.
                DatabaseManager.getInstance(context).updateIdentity(identity);
                new FetchRulesTask(context).execute();
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Clears the stored user identity.
     *
     * @param context The application context.
     *                @Note Use this method in case of explicit logout of users in the app.
     */
    public static void clearUserIdentity(@Nullable Context context) {
        try {
            final NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);
            // The re-registration flags are raised only when an identity was actually present.
            // Clearing an already cleared identity therefore does not trigger re-registration.
            if (netcorePrefs.getIdentity() != null && !netcorePrefs.getIdentity().equals("")) {
                netcorePrefs.setShouldProcess(1);
                netcorePrefs.setShouldProcessXiaomi(1);
                netcorePrefs.setShouldProcessProfilePush(true);
            }
            // Cleared to "" rather than null, which keeps the @NonNull contract of getUserIdentity
            // for values written here.
            netcorePrefs.setIdentity("");
            EventManager.getInstance(context).refresh(context);
            new FetchRulesTask(context).execute();
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Gets the user identity.
     *
     * @return user identity string.
     */
    @NonNull
    public static String getUserIdentity(@NonNull Context context) {
        return NetcorePrefs.getInstance(context).getIdentity();
    }

    /**
     * Gets the device's unique id, the GUID.
     *
     * @return GUID string.
     */
    @Nullable
    public static String getDeviceUniqueId(@NonNull Context context) {
        return NetcorePrefs.getInstance(context).getPushId();
    }

    /* -------------------- Xiaomi Methods -------------------- */

    /**
     * Stores the Xiaomi token and registers it if it changed.
     *
     * @param token Push token generated from Xiaomi
     */
    public static void setXiaomiToken(@NonNull Context context, @Nullable String token) {
        String xiaomiTokenPref = NetcorePrefs.getInstance(context).getXiaomiToken();
        // Null or empty tokens are only logged. A token equal to the stored one does nothing, so
        // registration is sent only when the value first appears or changes.
        if (!TextUtils.isEmpty(token)) {
            if ((xiaomiTokenPref == null) || (!xiaomiTokenPref.equals(token))) {
                NetcorePrefs.getInstance(context).setShouldProcessXiaomi(1);
                NetcorePrefs.getInstance(context).setXiaomiToken(token);
                EventManager.getInstance(context).registerToken(context, GatewaySource.GW_SOURCE_XIAOMI);
            }
        } else {
            NCLogger.w(TAG, "Pushkit: Xiaomi token is null or empty.");
        }
    }

    /**
     * Gets the stored Xiaomi push token.
     *
     * @param context Application context.
     * @return The push token string.
     */
    @Nullable
    public static String getXiaomiToken(@NonNull Context context) {
        return NetcorePrefs.getInstance(context).getXiaomiToken();
    }

    /**
     * Processes a payload received from Xiaomi.
     *
     * @param payload Notification message payload
     */
    public static boolean processXiaomiPayload(@NonNull Context context, @Nullable String payload) {
        try {
            if (TextUtils.isEmpty(payload)) {
                NCLogger.w(TAG, "Pushkit: Payload is null or empty.");
                return false;
            }
            // Throws on malformed JSON, which is caught below and yields false.
            final JSONObject json = new JSONObject(payload);
            final JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // Tags the data object with this gateway's code. handleNotificationOpen later
                // reads the gateway from the stored message and falls back to FCM when the tag is
                // missing. A payload without "data" is still rendered, but untagged.
                data.put(Keys.gwSourceKey, GatewaySource.GW_SOURCE_XIAOMI.getCode());
            }
            return NotificationHandler.checkAndRender(context, json, 0);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
            return false;
        }
    }

    /**
     * @param payload Notification message payload
     * @return false if the payload is null.
     */
    public static boolean isNotificationFromNetcore(@Nullable JSONObject payload) {
        boolean hasTrid = false;
        if (payload != null) {
            // The result depends only on NotificationHandler.hasTrid. A null payload gives false
            // without calling it.
            hasTrid = NotificationHandler.hasTrid(payload);
        }
        return hasTrid;
    }

    /**
     * @param payload Notification message payload
     */
    public static void processInboxPush(@NonNull Context context, @NonNull JSONObject payload, int isAmplified) {
        // Passes the payload straight through with its amplified flag. Nothing is caught here.
        NotificationHandler.processSilently(context, payload, isAmplified);
    }

    public static void sendDelivery(@NonNull Context context, @NonNull JSONObject payload, int isAmplified) {
        NotificationHandler.sendDelivery(context, payload, isAmplified);
    }

    /**
     * @param context       package context
     * @param pnMeta        object received in the intent bundle as pnMeta.
     * @param trid          unique identifier of the push.
     * @param deeplink      deep link of the push.
     * @param customPayload payload value
     */
    public static void handleNotificationClick(@NonNull Context context, @Nullable JSONObject pnMeta, @NonNull String trid,
                                               String deeplink, String customPayload) {
        // The amplified flag is derived from the raw custom payload string rather than passed in
        // by the caller.
        int isAmplified = NotificationHandler.getAmplifiedFlag(customPayload);
        handleNotificationOpen(context, pnMeta, trid, deeplink, isAmplified);
    }

    /**
     * Handles a notification open from its push data.
     *
     * @param context  Application context.
     * @param pushData push data
     */
    public static void handleNotificationClick(@NonNull Context context, @NonNull JSONObject pushData) {
        try {
            // The whole push object is serialized and used as the custom payload, so the amplified
            // flag is read from the full push data.
            String customPayload = pushData.toString();
            int isAmplified = NotificationHandler.getAmplifiedFlag(customPayload);

            String trid = NotificationHandler.getTrid(pushData);
            String deeplink = NotificationHandler.getDeeplink(pushData);
            JSONObject pnMeta = NotificationHandler.getPnMeta(pushData);

            handleNotificationOpen(context, pnMeta, trid, deeplink, isAmplified);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Saves the deep link, then marks the notification read and tracks one open event. The event
     * is sent only while the stored status is "unread", so a second click on the same trid updates
     * the deep link but sends no second open.
     */
    private static void handleNotificationOpen(@NonNull Context context, @NonNull JSONObject pnMeta, @NonNull String trid,
                                               String deeplink, int isAmplified) {
        try {
            saveDeeplink(context, deeplink);
            // The status is switched to "read" before tracking, so a repeated click arriving
            // during tracking finds it already read.
            if (DatabaseManager.getInstance(context).getNotificationStatus(trid).equals("unread")) {
                DatabaseManager.getInstance(context).updateNotificationStatuses(
                        new ArrayList<String>() {{
                            add(trid);
                        }},
                        "read");

                String payload = DatabaseManager.getInstance(context).getNotificationMessage(trid);
                JSONObject payloadData = new JSONObject(payload).optJSONObject("data");
                // Fallback for `gwSource`
                int gwSourceCode = payloadData.optInt(Keys.gwSourceKey, GatewaySource.GW_SOURCE_FCM.getCode());

                NotificationEventDispatcher.trackEvent(context, pnMeta, EventType.NOTIFICATION_OPEN, trid, deeplink,
                        null, isAmplified, GatewaySource.fromCode(gwSourceCode));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Records attribution for the open. A null deep link stores "" so stale attribution is
     * cleared. The launch-on-open flag set here makes fetchInAppMessages skip event 21 on the next
     * first resume.
     */
    private static void saveDeeplink(Context context, String deeplink) {
        try {
            NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);

            if (deeplink != null) {
                netcorePrefs.setAttributionParams(Uri.parse(deeplink).toString());
            } else {
                netcorePrefs.setAttributionParams("");
            }

            netcorePrefs.setAppLaunchOnOpen(true);
            netcorePrefs.setLastAppActiveTimeStamp(Utils.currentTimeMillis());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Marks push notifications deleted in the local SDK.
     *
     * @param context   Application context.
     * @param arrayTrid List of trid values
     */
    public static void deleteNotifications(@NonNull Context context, @NonNull List<String> arrayTrid) {
        // Sets the status to "delete" for each trid rather than using a separate removal path.
        DatabaseManager.getInstance(context).updateNotificationStatuses(arrayTrid, "delete");
    }

    /**
     * Gets the notification listener.
     *
     * @return SMTNotificationListener
     */
    public static SMTNotificationListener getNotificationListener() {
        return notificationListener;
    }

    /**
     * Sets a notification listener.
     */
    public static void setNotificationListener(SMTNotificationListener notificationListener) {
        Smartech2.notificationListener = notificationListener;
    }

    /**
     * Gets count of unread notifications stored in local SDK.
     *
     * @param context Application context.
     * @return The count of integers.
     */
    public static int getUnreadCount(@NonNull Context context) {
        // Counts every notification whose status is "unread", with no limit.
        return DatabaseManager.getInstance(context).countNotificationsByStatus(context, "unread");
    }

    /**
     * Gets count of unread notifications stored in local SDK, up to a limit.
     *
     * @param context Application context.
     * @param limit   Limit of number of notifications.
     * @return 0 if the limit is equal to or below 0.
     */
    public static int getUnreadCount(@NonNull Context context, int limit) {
        // A non-positive limit returns 0 without a database query. Otherwise the count is bounded
        // by limit.
        if (limit <= 0) {
            return 0;
        } else {
            return DatabaseManager.getInstance(context).countStatusMatches(context, "unread", limit);
        }
    }
    /* -------------------- Channel & ChannelGroup -------------------- */

    /**
     * Sets the push icon color.
     *
     * @param context Application context.
     * @param color   The icon color.
     */
    public static void setPushIconColor(@NonNull Context context, @ColorInt int color) {
        // Stored as given. The @ColorInt value is the packed ARGB int.
        NetcorePrefs.getInstance(context).setPushIconColor(color);
    }

    /**
     * Resets the push icon color to the default #888888.
     */
    public static void resetPushIconColor(@NonNull Context context) {
        NetcorePrefs.getInstance(context).setPushIconColor(Color.GRAY);
    }

    /**
     * Gets the push icon color.
     */
    public static int getPushIconColor(@NonNull Context context) {
        return NetcorePrefs.getInstance(context).getPushIconColor();
    }

    /**
     * Creates a notification channel group.
     *
     * @param context Application context.
     */
    public static void createChannelGroup(@NonNull Context context, @NonNull String groupId, CharSequence groupName) {
        NotificationChannelHelper.createChannelGroup(context, groupId, groupName);
    }


    /**
     * Creates a notification channel.
     *
     * @param context Application context.
     */
    public static void createNotificationChannel(@NonNull Context context, SMTNotificationChannel smtNotificationChannel) {
        NotificationChannelHelper.createChannel(context, smtNotificationChannel);
    }

    /**
     * Deletes a notification channel group.
     *
     * @param context Application context.
     */
    public static void deleteChannelGroup(@NonNull Context context, @NonNull String groupId) {
        NotificationChannelHelper.deleteChannelGroup(context, groupId);
    }

    /**
     * Deletes a notification channel.
     *
     * @param context Application context.
     */
    public static void deleteChannel(@NonNull Context context, @NonNull String channelId) {
        NotificationChannelHelper.deleteChannel(context, channelId);
    }

    /**
     * Fetches all notification channels of the app.
     *
     * @param context Application context.
     */
    public static List<NotificationChannel> getNotificationChannels(@NonNull Context context) {
        // The helper is called twice, once to test for null and once for the result. A null result
        // is replaced by a new empty list.
        if (NotificationChannelHelper.getChannels(context) != null)
            return NotificationChannelHelper.getChannels(context);
        else {
            NCLogger.w(TAG, " Channels not available");
            return new ArrayList<>();
        }
    }

    /**
     * Fetches all notification channel groups of the app.
     *
     * @param context Application context.
     */
    public static List<NotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        // Same pattern as getNotificationChannels: the helper is queried twice, and null becomes
        // an empty list.
        if (NotificationChannelHelper.getChannelGroups(context) != null) {
            return NotificationChannelHelper.getChannelGroups(context);
        } else {
            NCLogger.w(TAG, " Channel groups not available");
            return new ArrayList<>();
        }
    }

    /* -------------------- Box API -------------------- */

    /**
     * Fetches product recommendations from recommendation API.
     */
    public static void fetchBoxxRecommendation(@NonNull Context context, @NonNull SMTBoxxRequest smtBoxxRequest,
                                               @Nullable SMTBoxxResponseListener smtBoxxResponseListener) {
        // The five Boxx fetches share this gate. They run only when getBar() is 1, the same flag
        // that enables the cache request in recordInAppEvent. When disabled, the listener is not
        // called at all.
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            BoxxApi.fetchBoxx(context, smtBoxxRequest, smtBoxxResponseListener);
        } else {
            NCLogger.w(TAG, " Boxx Recommendation API not enabled on panel.");
        }
    }

    /**
     * Same gate as fetchBoxxRecommendation, delegating to BoxxApi.fetchBestSeller.
     */
    public static void fetchBoxxBestSeller(@NonNull Context context, @NonNull SMTBoxxRequest smtBoxxRequest,
                                             @Nullable SMTBoxxResponseListener smtBoxxResponseListener) {
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            BoxxApi.fetchBestSeller(context, smtBoxxRequest, smtBoxxResponseListener);
        } else {
            NCLogger.w(TAG, " Boxx Recommendation API not enabled on panel.");
        }
    }

    /**
     * Same gate, delegating to BoxxApi.fetchNewProducts.
     */
    public static void fetchBoxxNewProducts(@NonNull Context context, @NonNull SMTBoxxRequest smtBoxxRequest,
                                        @Nullable SMTBoxxResponseListener smtBoxxResponseListener) {
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            BoxxApi.fetchNewProducts(context, smtBoxxRequest, smtBoxxResponseListener);
        } else {
            NCLogger.w(TAG, " Boxx Recommendation API not enabled on panel.");
        }
    }

    /**
     * Same gate, delegating to BoxxApi.fetchRecentlyViewed.
     */
    public static void fetchBoxxRecentlyViewed(@NonNull Context context, @NonNull SMTBoxxRequest smtBoxxRequest,
                                         @Nullable SMTBoxxResponseListener smtBoxxResponseListener) {
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            BoxxApi.fetchRecentlyViewed(context, smtBoxxRequest, smtBoxxResponseListener);
        } else {
            NCLogger.w(TAG, " Boxx Recommendation API not enabled on panel.");
        }
    }

    /**
     * Same gate, delegating to BoxxApi.fetchTrending.
     */
    public static void fetchBoxxTrending(@NonNull Context context, @NonNull SMTBoxxRequest smtBoxxRequest,
                                        @Nullable SMTBoxxResponseListener smtBoxxResponseListener) {
        if (NetcorePrefs.getInstance(context).getBar() == 1) {
            BoxxApi.fetchTrending(context, smtBoxxRequest, smtBoxxResponseListener);
        } else {
            NCLogger.w(TAG, " Boxx Recommendation API not enabled on panel.");
        }
    }

    /* -------------------- InApp Custom HTML Impl -------------------- */

    /**
     * Gets the in-app custom HTML listener.
     */
    public static WeakReference<InAppCustomHTMLListener> getInAppListener() {
        // Returns the weak reference itself. Callers must call get() and handle null, because the
        // listener may have been collected.
        return inAppListenerRef;
    }

    /**
     * Sets an in-app custom HTML listener.
     */
    public static void setInAppListener(@Nullable InAppCustomHTMLListener inAppListener) {
        // Held weakly, so the app must keep its own strong reference or the listener can
        // disappear. Passing null clears it.
        inAppListenerRef = new WeakReference<>(inAppListener);
    }

    /**
     * Sets SDK debug level permanently.
     */
    public static void setDebugLevel(@NonNull Context context, int debugLevel) {
        // Persisted in prefs and also applied to the logger at once, so it takes effect without a
        // restart.
        NetcorePrefs.getInstance(context).setSmtRemoteDebugLevel(debugLevel);
        NCLogger.setDebugLevel(debugLevel);
    }

    /**
     * Processes an inbox push received from Xiaomi.
     */
    public static void processXiaomiInboxPush(@NonNull Context context, @NonNull JSONObject payload) {
        try {
            // Tags the data object with this gateway's code and then only records delivery with
            // amplified flag 0. Nothing is rendered here.
            final JSONObject data = payload.optJSONObject("data");
            if (data != null) {
                data.put(Keys.gwSourceKey, GatewaySource.GW_SOURCE_XIAOMI.getCode());
            }
            sendDelivery(context, payload, 0);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Handles a notification open from push data received from Xiaomi.
     */
    public static void handleXiaomiNotificationClick(@NonNull Context context, @NonNull JSONObject pushData) {
        try {
            // The tag is added in place, so the caller's object changes too. The gateway tracked
            // for the open is read from the stored message, not from this object.
            final JSONObject data = pushData.optJSONObject("data");
            if (data != null) {
                data.put(Keys.gwSourceKey, GatewaySource.GW_SOURCE_XIAOMI.getCode());
            }
            handleNotificationClick(context, pushData);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }
}
