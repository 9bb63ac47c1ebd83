package in.netcore.smartechfcm.events;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.UrlBuilder;
import in.netcore.smartechfcm.util.SessionManager;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies of outgoing SDK events and wraps them in EventRecord objects with their
 * target URL. Every build method logs and returns null when building fails, so callers must handle
 * a null record.
 */
public class EventBuilder2 {
    public static final String TAG = EventBuilder2.class.getSimpleName();
    /**
     * A single shared SimpleDateFormat is not thread-safe, so concurrent builds on one instance
     * need outside synchronization.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(Keys.dateFormatKey, Locale.getDefault());
    private String appId = "";
    private String platform = "";
    private String senderId = "";
    private String pushToken = "";
    private String osVersion = "";
    private String deviceId = "";
    private String appVersion = "";
    private String sdkVersion = "";
    private String cloudToken = "";
    private String sourceToken = "";
    private Uri serverUri;
    private String timeZone = "";
    private NetcorePrefs prefs;

    /**
     * Any exception here is logged and swallowed, so later fields keep their defaults ("" or a
     * null serverUri).
     */
    EventBuilder2(Context context) {
        try {
            prefs = NetcorePrefs.getInstance(context);
            // This field holds the app name and is sent under the app name key.
            deviceId = Utils.getAppName(context);
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                NCLogger.e(TAG, Utils.getStackTrace(e));
            }
            serverUri = Uri.parse(prefs.getAttributionParams());
            appId = prefs.getAppId();
            senderId = prefs.getPushId();
            platform = "Android";
            osVersion = String.valueOf(Build.VERSION.RELEASE);
            sdkVersion = "2.5.6";
            cloudToken = prefs.getSessionId();
            sourceToken = DatabaseManager.getInstance(context).getOldToken(GatewaySource.GW_SOURCE_FCM);
            // The "ZZZZ" pattern gives a GMT offset such as "GMT+05:30". It is captured once here,
            // and refreshSettings does not update it.
            timeZone = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
            refreshSettings(context);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    private JSONObject createBaseEvent(EventType eventType) {
        JSONObject eventJson = new JSONObject();
        try {
            // The formatted date must be all digits, or Long.valueOf throws. Because nothing has
            // been put yet, the catch then returns an empty object.
            Long cts = Long.valueOf(dateFormat.format(new Date()));
            eventJson.put(Keys.appIdKey, appId);
            eventJson.put(Keys.pushIdKey, senderId);
            eventJson.put(Keys.identityKey, pushToken);
            eventJson.put(Keys.osTypeKey, platform);
            eventJson.put(Keys.makeKey, Build.MANUFACTURER);
            eventJson.put(Keys.modelKey, Build.MODEL);
            eventJson.put(Keys.osVersionKey, osVersion);
            eventJson.put(Keys.appNameKey, deviceId);
            eventJson.put(Keys.appVersionKey, appVersion);
            eventJson.put(Keys.sdkVersionKey, sdkVersion);
            eventJson.put(Keys.timeZoneKey, timeZone);
            eventJson.put(Keys.ctsKey, cts);
            eventJson.put(Keys.eventTimeKey, String.valueOf(Utils.currentTimeMillis()));

            if (prefs != null) {
                // Blank coordinates are sent as JSON null, not as empty strings.
                eventJson.put(Keys.latKey, prefs.getUserLatitude().equals("") ? JSONObject.NULL : prefs.getUserLatitude());
                eventJson.put(Keys.lngKey, prefs.getUserLongitude().equals("") ? JSONObject.NULL : prefs.getUserLongitude());
                eventJson.put(Keys.adIdKey, prefs.getAdvertisingId());
            }

            // The FCM source token is sent only for REGISTER and NOTIFICATION_REPLY. A Xiaomi
            // registration overwrites it under the same key.
            if (needsSourceToken(eventType)) {
                eventJson.put(Keys.oldTokenKey, sourceToken);
            }

            // Delivered, open and reply events carry no session id.
            if (!isNotificationCallbackEvent(eventType)) {
                eventJson.put(Keys.sessionIdKey, cloudToken);
            }

            // Delivered and open events carry no tx value. Reply still gets one.
            if (!isNotificationTrackEvent(eventType)) {
                eventJson.put(Keys.txKey, String.valueOf(Utils.currentTimeMillis()));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventJson;
    }

    /**
     * Returns true when the stored SDK or app version differs from the current one. The OS version
     * is stored but never compared.
     */
    boolean checkAndUpdateVersion(Context context) {
        try {
            String os = String.valueOf(Build.VERSION.RELEASE);
            String sdk = "2.5.6";
            String app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (prefs == null) {
                prefs = NetcorePrefs.getInstance(context);
            }
            // The comparison must run before the setters below, which overwrite the stored values
            // it reads.
            boolean updated = !prefs.getSdkVersion().equals(sdk) || !prefs.getAppVersion(context).equals(app);
            prefs.setSdkVersion(sdk);
            prefs.setOsVersion(os);
            prefs.setAppVersion(app);
            return updated;
        } catch (PackageManager.NameNotFoundException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        // When the package lookup fails, nothing is stored and false is returned.
        return false;
    }

    /**
     * Re-reads the values that may change after construction. Call it before building when the
     * push token, attribution or session may have changed.
     */
    void refreshSettings(Context context) {
        if (prefs == null) {
            prefs = NetcorePrefs.getInstance(context);
        }
        pushToken = prefs.getIdentity();
        cloudToken = prefs.getSessionId();
        serverUri = Uri.parse(prefs.getAttributionParams());
        sourceToken = DatabaseManager.getInstance(context).getOldToken(GatewaySource.GW_SOURCE_FCM);
        appId = prefs.getAppId();
    }

    private boolean needsSourceToken(EventType eventType) {
        return eventType == EventType.REGISTER || eventType == EventType.NOTIFICATION_REPLY;
    }

    private boolean isNotificationCallbackEvent(EventType eventType) {
        return eventType == EventType.NOTIFICATION_DELIVERED || eventType == EventType.NOTIFICATION_OPEN || eventType == EventType.NOTIFICATION_REPLY;
    }

    private boolean isNotificationTrackEvent(EventType eventType) {
        return eventType == EventType.NOTIFICATION_DELIVERED || eventType == EventType.NOTIFICATION_OPEN;
    }

    EventRecord buildRegisterRequest(Context c, String token, GatewaySource sourcePlatform) {
        EventRecord eventRecord = null;
        JSONObject syncRequest = createBaseEvent(EventType.REGISTER);
        try {
            // Attribution params go in first, so the fixed fields put below replace any query
            // parameter with the same key.
            syncRequest = addQueryParams(c, syncRequest);
            syncRequest.put(Keys.eventIdKey, String.valueOf(25));
            syncRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            int shouldProcess = 0;
            if (sourcePlatform == GatewaySource.GW_SOURCE_FCM) {
                shouldProcess = NetcorePrefs.getInstance(c).getShouldProcess();
            } else if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                shouldProcess = NetcorePrefs.getInstance(c).getShouldProcessXiaomi();
                // Only Xiaomi tokens are URL-encoded. The Xiaomi old token replaces the FCM token
                // that createBaseEvent put under the same key.
                token = Utils.urlEncode(token);
                String cloudToken = Utils.urlEncode(DatabaseManager.getInstance(c).getOldToken(GatewaySource.GW_SOURCE_XIAOMI));
                syncRequest.put(Keys.oldTokenKey, cloudToken);
            }
            syncRequest.put(Keys.tokenKey, token);
            syncRequest.put(Keys.shouldProcessKey, shouldProcess);
            eventRecord = new EventRecord(UrlBuilder.getRegisterUrl(), identity(syncRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventRecord;
    }

    EventRecord buildLoginRequest(Context context) {
        EventRecord eventRecord = null;
        JSONObject loginRequest = createBaseEvent(EventType.LOGIN);
        try {
            loginRequest = addQueryParams(context, loginRequest);
            loginRequest.put(Keys.eventIdKey, String.valueOf(22));
            eventRecord = new EventRecord(UrlBuilder.getLoginUrl(), identity(loginRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventRecord;
    }

    EventRecord buildLogoutRequest(Context context) {
        EventRecord eventRecord = null;
        JSONObject logoutRequest = createBaseEvent(EventType.LOGOUT);
        try {
            logoutRequest = addQueryParams(context, logoutRequest);
            logoutRequest.put(Keys.eventIdKey, String.valueOf(23));
            eventRecord = new EventRecord(UrlBuilder.getLogoutUrl(), identity(logoutRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventRecord;
    }

    /**
     * This method does not use createBaseEvent, so it has no cts, location, session id, tx or
     * attribution fields.
     */
    EventRecord buildSdkRequest(Context c, JSONObject payload) {
        EventRecord eventRecord = null;
        JSONObject sdkRequest = new JSONObject();
        try {
            sdkRequest.put(Keys.appIdKey, appId);
            sdkRequest.put(Keys.pushIdKey, senderId);
            sdkRequest.put(Keys.adIdKey, NetcorePrefs.getInstance(c).getAdvertisingId());
            sdkRequest.put(Keys.identityKey, pushToken);
            sdkRequest.put(Keys.profileDetailsKey, payload);
            sdkRequest.put(Keys.timeZoneKey, timeZone);
            sdkRequest.put(Keys.eventIdKey, String.valueOf(40));
            sdkRequest.put(Keys.eventTimeKey, String.valueOf(Utils.currentTimeMillis()));
            sdkRequest.put(Keys.makeKey, Build.MANUFACTURER);
            sdkRequest.put(Keys.modelKey, Build.MODEL);
            sdkRequest.put(Keys.osVersionKey, osVersion);
            sdkRequest.put(Keys.appNameKey, deviceId);
            sdkRequest.put(Keys.appVersionKey, appVersion);
            sdkRequest.put(Keys.sdkVersionKey, sdkVersion);

            String currentMd5 = Utils.md5(payload.toString());

            // A record is returned only when the payload hash differs from the stored one or the
            // force flag is set. Otherwise the result is null.
            boolean dataChanged = !Utils.md5(payload.toString()).equals(prefs.getProfileDataMd5());
            if (dataChanged || prefs.getShouldProcessProfilePush()) {
                eventRecord = new EventRecord(UrlBuilder.getProfilePushUrl(), identity(sdkRequest.toString()));
            }
            // The hash is stored even when no record was built, so a second call with the same
            // payload returns null unless the flag is set.
            NetcorePrefs.getInstance(c).setProfileDataMd5(currentMd5);
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    EventRecord buildAppEventRequest(Context context, String eventId, JSONObject payload) {
        EventRecord eventRecord = null;
        JSONObject appEventRequest = createBaseEvent(EventType.APP_EVENT_TRACK);
        try {
            // Attribution params are added after the event id and payload keys, so a query
            // parameter with the same name overwrites them.
            appEventRequest.put(Keys.eventIdKey, eventId);
            copyAppEventParams(eventId, payload, appEventRequest);
            appEventRequest = addQueryParams(context, appEventRequest);
            eventRecord = new EventRecord(UrlBuilder.getAppActivityUrl(), identity(appEventRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    /**
     * Builds an NGN app event, which carries an event name instead of an event id.
     */
    EventRecord buildNgnAppEventRequest(Context context, String eventName, JSONObject payload) {
        EventRecord eventRecord = null;
        JSONObject ngnEventRequest = createBaseEvent(EventType.NGN_APP_EVENT_TRACK);
        try {
            ngnEventRequest.put(Keys.eventNameKey, eventName);
            // This throws JSONException when the payload lacks the event data object. The catch
            // then returns null.
            ngnEventRequest.put(Keys.payloadKeyAlt, payload.getJSONObject(Keys.payloadKey));

            // Add smtCg and smtMid if available
            NetcorePrefs prefs = NetcorePrefs.getInstance(context);
            // Empty values are left out rather than sent as "".
            if (!prefs.getSmtCg().isEmpty()) {
                ngnEventRequest.put(Keys.cgKey, prefs.getSmtCg());
            }
            if (!prefs.getSmtMid().isEmpty()) {
                ngnEventRequest.put(Keys.midKey, prefs.getSmtMid());
            }

            ngnEventRequest = addQueryParams(context, ngnEventRequest);
            eventRecord = new EventRecord(UrlBuilder.getAppActivityNgnUrl(), identity(ngnEventRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    EventRecord buildNotifDeliveredRequest(Context c, JSONObject payload, String token, String appItemId, int isAmplified, GatewaySource sourcePlatform) {
        EventRecord eventRecord = null;
        JSONObject deliveredRequest = createBaseEvent(EventType.NOTIFICATION_DELIVERED);
        try {
            // Only Xiaomi tokens are URL-encoded below.
            deliveredRequest.put(Keys.trIdKey, appItemId);
            if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                token = Utils.urlEncode(token);
            }
            deliveredRequest.put(Keys.tokenKey, token);
            deliveredRequest.put(Keys.payloadKey, payload);
            deliveredRequest.put(Keys.isAmplifiedKey, isAmplified);
            deliveredRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            deliveredRequest.put(Keys.actionKey, Keys.deliveredKey);
            deliveredRequest.put(Keys.eventIdKey, String.valueOf(12));
            eventRecord = new EventRecord(UrlBuilder.getDeliverUrl(), identity(deliveredRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
            // Delivered and open failures are also reported through ExceptionLogScheduler, unlike
            // the other builders.
            ExceptionInfo exceptionInfo = new ExceptionInfo(TAG, "getNotifDeliveredEvent", e.getMessage());
            ExceptionLogScheduler.dispatchLog(c, exceptionInfo);
        }
        return eventRecord;
    }

    EventRecord buildNotifOpenedRequest(Context c, JSONObject payload, String token, String appItemId, String link, int amplified, GatewaySource sourcePlatform) {
        // Settings are refreshed first so that the push token and source token in the base event
        // are current.
        refreshSettings(c);
        EventRecord eventRecord = null;
        JSONObject openedRequest = createBaseEvent(EventType.NOTIFICATION_OPEN);
        try {
            openedRequest.put(Keys.trIdKey, appItemId);
            if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                token = Utils.urlEncode(token);
            }
            openedRequest.put(Keys.tokenKey, token);
            openedRequest.put(Keys.payloadKey, payload);
            openedRequest.put(Keys.apnClickLinkKey, link);
            openedRequest.put(Keys.isAmplifiedKey, amplified);
            openedRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            openedRequest.put(Keys.actionKey, Keys.openKey);
            openedRequest.put(Keys.eventIdKey, String.valueOf(13));
            openedRequest = addQueryParams(c, openedRequest);
            eventRecord = new EventRecord(UrlBuilder.getOpenUrl(), identity(openedRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
            ExceptionInfo exceptionInfo = new ExceptionInfo(TAG, "getNotifOpenedEvent", e.getMessage());
            ExceptionLogScheduler.dispatchLog(c, exceptionInfo);
        }
        return eventRecord;
    }

    EventRecord buildNotifReplyRequest(Context context, String appItemId, String replyText) {
        EventRecord eventRecord = null;
        JSONObject replyRequest = createBaseEvent(EventType.NOTIFICATION_REPLY);
        try {
            replyRequest.put(Keys.trIdKey, appItemId);
            replyRequest.put(Keys.actionReplyKey, replyText);
            replyRequest.put(Keys.actionKey, Keys.repliedKey);
            // Replies set no event id, only the replied action value.
            replyRequest = addQueryParams(context, replyRequest);
            eventRecord = new EventRecord(UrlBuilder.getReplyUrl(), identity(replyRequest.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    /**
     * Copies attribution query parameters into the event only while the session has not expired.
     * The stm id, medium and source parameters are renamed to their atc keys, the sta parameter is
     * dropped, and any other parameter is copied under its own name.
     */
    private JSONObject addQueryParams(Context context, JSONObject jsonObject) {
        try {
            // Attribution is re-read on every call, so changes in prefs apply without a refresh.
            if (prefs != null)
                serverUri = Uri.parse(prefs.getAttributionParams());
            // If serverUri is null, this throws, and the object is returned unchanged.
            Set<String> queryParameter = serverUri.getQueryParameterNames();
            if (!SessionManager.isSessionExpired(context)) {
                for (String queryParam : queryParameter) {
                    if (queryParam.equals(Keys.stmIdKey)) {
                        jsonObject.put(Keys.atciKey, serverUri.getQueryParameter(queryParam));
                    } else if (queryParam.equals(Keys.stmMediumKey)) {
                        jsonObject.put(Keys.atcmKey, serverUri.getQueryParameter(queryParam));
                    } else if (queryParam.equals(Keys.stmSourceKey)) {
                        jsonObject.put(Keys.atcsKey, serverUri.getQueryParameter(queryParam));
                    } else if (!queryParam.equals(Keys.staKey)) {
                        jsonObject.put(queryParam, serverUri.getQueryParameter(queryParam));
                    }
                }
            }
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Returns the payload unchanged.
     */
    private String identity(String payload) {
        return payload;
    }

    /**
     * There is no context here, so attribution params are never added to exception events.
     */
    EventRecord buildExceptionRequest(ExceptionInfo exceptionInfo) {
        EventRecord eventRecord = null;
        JSONObject exceptionEvent = createBaseEvent(EventType.EXCEPTION);
        try {
            exceptionEvent.put(Keys.eventIdKey, String.valueOf(82));
            exceptionEvent.put(Keys.classNameKey, exceptionInfo.getClassName());
            exceptionEvent.put(Keys.methodNameKey, exceptionInfo.getMethodName());
            exceptionEvent.put(Keys.errorMessageKey, exceptionInfo.getErrorMessage());
            eventRecord = new EventRecord(UrlBuilder.getReq1Url(), identity(exceptionEvent.toString()));
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    /**
     * For event ids 41 and 42, copies every payload key into the event and adds a
     * payload array holding the mid and, when present, the in-app click link.
     */
    private void copyAppEventParams(String eventId, JSONObject payload, JSONObject jsonObject) {
        try {
            if (eventId.equals(String.valueOf(41)) || eventId.equals(String.valueOf(42))) {
                Iterator<String> keys = payload.keys();
                String midValue = "";
                String clickLinkValue = "";
                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonObject.put(key, payload.get(key));
                    // Keys match without regard to case. If several keys match, the last one
                    // iterated wins.
                    if (key.equalsIgnoreCase(Keys.midKey)) {
                        midValue = payload.getString(key);
                    }
                    if (key.equalsIgnoreCase(Keys.inAppClickLinkKey)) {
                        clickLinkValue = payload.getString(key);
                    }
                }

                JSONObject mappedEntry = new JSONObject();
                // The mid entry is always present, as "" when the payload has none. The click link
                // is added only when it is non-empty.
                mappedEntry.put(Keys.iMidKey, midValue);
                if (!clickLinkValue.equals("")) {
                    mappedEntry.put(Keys.smtC2aKey, clickLinkValue);
                }

                JSONArray payloadArray = new JSONArray();
                payloadArray.put(mappedEntry);
                jsonObject.put(Keys.payloadKeyAlt, payloadArray);
            }
        } catch (JSONException e) {
            NCLogger.e(TAG, e.getMessage());
        }
    }
}
