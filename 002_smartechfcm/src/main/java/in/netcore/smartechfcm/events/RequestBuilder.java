/*
 * Builds the JSON bodies the SDK sends for register, login, logout, profile, app-event,
 * notification delivered/opened/replied and exception events, and pairs each with its target URL
 * in an EventRecord. The constructor snapshots device, app and preference values into fields, and
 * refreshSettings re-reads the ones that change (identity, session, attribution, app id, FCM old
 * token). Every builder except the profile one starts from createBaseEvent and then adds its own
 * keys; some also merge attribution query parameters through addQueryParams. Failures are logged
 * rather than thrown, and a builder whose try block fails before creating the record returns null.
 */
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

public class RequestBuilder {
    public static final String TAG = RequestBuilder.class.getSimpleName();
    /**
     * The formatted date is parsed as a Long in createBaseEvent, so this pattern must produce
     * digits only.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(Keys.dateFormatKey, Locale.getDefault());
    private String appId = "";
    private String platform = "";
    private String pushId = "";
    private String identity = "";
    private String osVersion = "";
    private String appName = "";
    private String appVersion = "";
    private String sdkVersion = "";
    private String sessionId = "";
    private String oldToken = "";
    /**
     * Re-parsed from preferences on each addQueryParams call and in refreshSettings, so the value
     * set here is only a starting point.
     */
    private Uri attributionUri;
    private String timeZone = "";
    private NetcorePrefs prefs;

    /**
     * Any exception here is logged and swallowed, so later fields keep their defaults ("" or a
     * null attributionUri).
     */
    RequestBuilder(Context context) {
        try {
            prefs = NetcorePrefs.getInstance(context);
            appName = Utils.getAppName(context);
            // Nested so that a missing package only leaves appVersion as "" while the remaining
            // fields are still filled.
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                NCLogger.e(TAG, Utils.getStackTrace(e));
            }
            attributionUri = Uri.parse(prefs.getAttributionParams());
            appId = prefs.getAppId();
            pushId = prefs.getPushId();
            platform = "Android";
            // String.valueOf turns a null release into the text "null" instead of failing later.
            osVersion = String.valueOf(Build.VERSION.RELEASE);
            // The same literal is compared and stored by checkAndUpdateVersion; the two need to
            // stay equal or events would report a different version than the one saved.
            sdkVersion = "2.5.6";
            sessionId = prefs.getSessionId();
            oldToken = DatabaseManager.getInstance(context).getOldToken(GatewaySource.GW_SOURCE_FCM);
            // Computed once per builder, so a device time zone change shows up only in a newly
            // constructed builder.
            timeZone = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
            // Identity is read only here and in later refreshSettings calls; without this call it
            // would stay "".
            refreshSettings(context);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Adds the device and app fields shared by most events, then decides per event type whether
     * the FCM old token, session id and tx are included.
     */
    private JSONObject createBaseEvent(EventType eventType) {
        JSONObject eventJson = new JSONObject();
        try {
            // Computed before any put, so if the pattern yields non-digits the
            // NumberFormatException is caught below and an empty object is returned.
            Long cts = Long.valueOf(dateFormat.format(new Date()));
            eventJson.put(Keys.appIdKey, appId);
            eventJson.put(Keys.pushIdKey, pushId);
            eventJson.put(Keys.identityKey, identity);
            eventJson.put(Keys.osTypeKey, platform);
            eventJson.put(Keys.makeKey, Build.MANUFACTURER);
            eventJson.put(Keys.modelKey, Build.MODEL);
            eventJson.put(Keys.osVersionKey, osVersion);
            eventJson.put(Keys.appNameKey, appName);
            eventJson.put(Keys.appVersionKey, appVersion);
            eventJson.put(Keys.sdkVersionKey, sdkVersion);
            eventJson.put(Keys.timeZoneKey, timeZone);
            eventJson.put(Keys.ctsKey, cts);
            eventJson.put(Keys.eventTimeKey, String.valueOf(Utils.currentTimeMillis()));

            // prefs is null only when construction failed before it was set; then location and
            // advertising id are left out.
            if (prefs != null) {
                // An empty stored latitude or longitude is sent as JSON null rather than "".
                eventJson.put(Keys.latKey, prefs.getUserLatitude().equals("") ? JSONObject.NULL : prefs.getUserLatitude());
                eventJson.put(Keys.lngKey, prefs.getUserLongitude().equals("") ? JSONObject.NULL : prefs.getUserLongitude());
                eventJson.put(Keys.adIdKey, prefs.getAdvertisingId());
            }

            // The FCM old token is sent only for REGISTER and NOTIFICATION_REPLY. A Xiaomi
            // registration overwrites it under the same key.
            if (needsSourceToken(eventType)) {
                eventJson.put(Keys.oldTokenKey, oldToken);
            }

            // Example: NOTIFICATION_REPLY gets the old token and a tx but no session id, while
            // NOTIFICATION_OPEN gets neither session id nor tx.
            if (!isNotificationCallbackEvent(eventType)) {
                eventJson.put(Keys.sessionIdKey, sessionId);
            }

            if (!isNotificationTrackEvent(eventType)) {
                eventJson.put(Keys.txKey, String.valueOf(Utils.currentTimeMillis()));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventJson;
    }

    /**
     * Returns true when the stored SDK or app version differs from the current one, then saves the
     * current values, so an immediate second call returns false. The OS version is saved but not
     * compared.
     */
    boolean checkAndUpdateVersion(Context context) {
        try {
            String os = String.valueOf(Build.VERSION.RELEASE);
            String sdk = "2.5.6";
            String app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (prefs == null) {
                prefs = NetcorePrefs.getInstance(context);
            }
            // Example: stored SDK "2.5.5" against "2.5.6" gives true even if the app version is
            // unchanged.
            boolean updated = !prefs.getSdkVersion().equals(sdk) || !prefs.getAppVersion(context).equals(app);
            prefs.setSdkVersion(sdk);
            prefs.setOsVersion(os);
            prefs.setAppVersion(app);
            return updated;
        } catch (PackageManager.NameNotFoundException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        // Reached only when package info is missing; nothing is saved in that case.
        return false;
    }

    /**
     * Re-reads the values that may change after construction. Call it before building when the
     * identity, attribution or session may have changed.
     */
    void refreshSettings(Context context) {
        // Lazily fetched because the constructor may have failed before setting prefs.
        if (prefs == null) {
            prefs = NetcorePrefs.getInstance(context);
        }
        identity = prefs.getIdentity();
        sessionId = prefs.getSessionId();
        attributionUri = Uri.parse(prefs.getAttributionParams());
        oldToken = DatabaseManager.getInstance(context).getOldToken(GatewaySource.GW_SOURCE_FCM);
        appId = prefs.getAppId();
    }

    /**
     * These three predicates select the optional base fields; callers pass the EventType of the
     * builder, not of the payload.
     */
    private boolean needsSourceToken(EventType eventType) {
        return eventType == EventType.REGISTER || eventType == EventType.NOTIFICATION_REPLY;
    }

    private boolean isNotificationCallbackEvent(EventType eventType) {
        return eventType == EventType.NOTIFICATION_DELIVERED || eventType == EventType.NOTIFICATION_OPEN || eventType == EventType.NOTIFICATION_REPLY;
    }

    private boolean isNotificationTrackEvent(EventType eventType) {
        return eventType == EventType.NOTIFICATION_DELIVERED || eventType == EventType.NOTIFICATION_OPEN;
    }

    /**
     * Sends event id 25. For Xiaomi the token is URL-encoded and the FCM old token from the base
     * event is replaced by the URL-encoded Xiaomi one; for any other source shouldProcess stays 0
     * and the token is sent as given.
     */
    EventRecord buildRegisterRequest(Context c, String token, GatewaySource sourcePlatform) {
        EventRecord eventRecord = null;
        JSONObject registerRequest = createBaseEvent(EventType.REGISTER);
        try {
            registerRequest = addQueryParams(c, registerRequest);
            // Attribution keys are merged before the fixed keys, so a query parameter that shares
            // a name with one of them is overwritten here.
            registerRequest.put(Keys.eventIdKey, String.valueOf(25));
            // A null sourcePlatform throws here; the catch logs it and null is returned.
            registerRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            int shouldProcess = 0;
            if (sourcePlatform == GatewaySource.GW_SOURCE_FCM) {
                shouldProcess = NetcorePrefs.getInstance(c).getShouldProcess();
            } else if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                shouldProcess = NetcorePrefs.getInstance(c).getShouldProcessXiaomi();
                token = Utils.urlEncode(token);
                String xiaomiOldToken = Utils.urlEncode(DatabaseManager.getInstance(c).getOldToken(GatewaySource.GW_SOURCE_XIAOMI));
                registerRequest.put(Keys.oldTokenKey, xiaomiOldToken);
            }
            registerRequest.put(Keys.tokenKey, token);
            registerRequest.put(Keys.shouldProcessKey, shouldProcess);
            eventRecord = new EventRecord(UrlBuilder.getRegisterUrl(), registerRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventRecord;
    }

    /**
     * Login uses event id 22; logout below uses 23, with the same base, attribution and URL
     * pattern.
     */
    EventRecord buildLoginRequest(Context context) {
        EventRecord eventRecord = null;
        JSONObject loginRequest = createBaseEvent(EventType.LOGIN);
        try {
            loginRequest = addQueryParams(context, loginRequest);
            loginRequest.put(Keys.eventIdKey, String.valueOf(22));
            eventRecord = new EventRecord(UrlBuilder.getLoginUrl(), loginRequest.toString());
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
            eventRecord = new EventRecord(UrlBuilder.getLogoutUrl(), logoutRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return eventRecord;
    }

    /**
     * Built from scratch rather than from createBaseEvent, so it carries no cts, tx, session id,
     * location or attribution parameters.
     */
    EventRecord buildProfileRequest(Context c, JSONObject payload) {
        EventRecord eventRecord = null;
        JSONObject profileRequest = new JSONObject();
        try {
            profileRequest.put(Keys.appIdKey, appId);
            profileRequest.put(Keys.pushIdKey, pushId);
            profileRequest.put(Keys.adIdKey, NetcorePrefs.getInstance(c).getAdvertisingId());
            profileRequest.put(Keys.identityKey, identity);
            profileRequest.put(Keys.profileDetailsKey, payload);
            profileRequest.put(Keys.timeZoneKey, timeZone);
            profileRequest.put(Keys.eventIdKey, String.valueOf(40));
            profileRequest.put(Keys.eventTimeKey, String.valueOf(Utils.currentTimeMillis()));
            profileRequest.put(Keys.makeKey, Build.MANUFACTURER);
            profileRequest.put(Keys.modelKey, Build.MODEL);
            profileRequest.put(Keys.osVersionKey, osVersion);
            profileRequest.put(Keys.appNameKey, appName);
            profileRequest.put(Keys.appVersionKey, appVersion);
            profileRequest.put(Keys.sdkVersionKey, sdkVersion);

            // A null payload throws here, and the catch returns null without updating the stored
            // hash.
            String currentMd5 = Utils.md5(payload.toString());

            // Reads the prefs field while other lines fetch a fresh instance; if the field is null
            // this throws and the hash is not saved.
            boolean dataChanged = !currentMd5.equals(prefs.getProfileDataMd5());
            // Example: sending the same payload twice with the force flag off yields a record the
            // first time and null the second.
            if (dataChanged || prefs.getShouldProcessProfilePush()) {
                eventRecord = new EventRecord(UrlBuilder.getProfilePushUrl(), profileRequest.toString());
            }
            // Saved whether or not a record was built, so the next unchanged payload is skipped.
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
            // The caller's event id is put first; payload keys copied for ids 41 and 42 and
            // attribution keys added later overwrite any key of the same name.
            appEventRequest.put(Keys.eventIdKey, eventId);
            copyAppEventParams(eventId, payload, appEventRequest);
            appEventRequest = addQueryParams(context, appEventRequest);
            eventRecord = new EventRecord(UrlBuilder.getAppActivityUrl(), appEventRequest.toString());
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
            // The payload must hold a JSON object under payloadKey, otherwise getJSONObject
            // throws, the catch logs it, and null is returned.
            ngnEventRequest.put(Keys.eventNameKey, eventName);
            ngnEventRequest.put(Keys.payloadKeyAlt, payload.getJSONObject(Keys.payloadKey));

            // Add smtCg and smtMid if available
            NetcorePrefs prefs = NetcorePrefs.getInstance(context);
            // The local prefs shadows the field; empty values are skipped so the keys are absent
            // rather than blank.
            if (!prefs.getSmtCg().isEmpty()) {
                ngnEventRequest.put(Keys.cgKey, prefs.getSmtCg());
            }
            if (!prefs.getSmtMid().isEmpty()) {
                ngnEventRequest.put(Keys.midKey, prefs.getSmtMid());
            }

            ngnEventRequest = addQueryParams(context, ngnEventRequest);
            eventRecord = new EventRecord(UrlBuilder.getAppActivityNgnUrl(), ngnEventRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    /**
     * Sends event id 12 with the delivered action. Unlike the opened event it does not merge
     * attribution parameters. Failures are also dispatched through ExceptionLogScheduler under the
     * label "getNotifDeliveredEvent".
     */
    EventRecord buildNotifDeliveredRequest(Context c, JSONObject pnMeta, String token, String trid, int isAmplified, GatewaySource sourcePlatform) {
        EventRecord eventRecord = null;
        JSONObject deliveredRequest = createBaseEvent(EventType.NOTIFICATION_DELIVERED);
        try {
            deliveredRequest.put(Keys.trIdKey, trid);
            if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                // Only Xiaomi tokens are URL-encoded; FCM tokens are sent as received.
                token = Utils.urlEncode(token);
            }
            deliveredRequest.put(Keys.tokenKey, token);
            deliveredRequest.put(Keys.payloadKey, pnMeta);
            deliveredRequest.put(Keys.isAmplifiedKey, isAmplified);
            deliveredRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            deliveredRequest.put(Keys.actionKey, Keys.deliveredKey);
            deliveredRequest.put(Keys.eventIdKey, String.valueOf(12));
            eventRecord = new EventRecord(UrlBuilder.getDeliverUrl(), deliveredRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
            ExceptionInfo exceptionInfo = new ExceptionInfo(TAG, "getNotifDeliveredEvent", e.getMessage());
            ExceptionLogScheduler.dispatchLog(c, exceptionInfo);
        }
        return eventRecord;
    }

    EventRecord buildNotifOpenedRequest(Context c, JSONObject pnMeta, String token, String trid, String link, int amplified, GatewaySource sourcePlatform) {
        // Settings are refreshed first so that the identity and old token in the base event are
        // current.
        refreshSettings(c);
        EventRecord eventRecord = null;
        JSONObject openedRequest = createBaseEvent(EventType.NOTIFICATION_OPEN);
        try {
            openedRequest.put(Keys.trIdKey, trid);
            if (sourcePlatform == GatewaySource.GW_SOURCE_XIAOMI) {
                token = Utils.urlEncode(token);
            }
            openedRequest.put(Keys.tokenKey, token);
            openedRequest.put(Keys.payloadKey, pnMeta);
            // org.json removes a key when put with null, so a null link leaves the click-link
            // field out.
            openedRequest.put(Keys.apnClickLinkKey, link);
            openedRequest.put(Keys.isAmplifiedKey, amplified);
            openedRequest.put(Keys.gwSourceKey, sourcePlatform.getCode());
            openedRequest.put(Keys.actionKey, Keys.openKey);
            // Event id 13; attribution keys merged next can overwrite any of the keys above if the
            // names clash.
            openedRequest.put(Keys.eventIdKey, String.valueOf(13));
            openedRequest = addQueryParams(c, openedRequest);
            eventRecord = new EventRecord(UrlBuilder.getOpenUrl(), openedRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
            ExceptionInfo exceptionInfo = new ExceptionInfo(TAG, "getNotifOpenedEvent", e.getMessage());
            ExceptionLogScheduler.dispatchLog(c, exceptionInfo);
        }
        return eventRecord;
    }

    /**
     * Carries no event id or token; the base event supplies the FCM old token and tx but no
     * session id.
     */
    EventRecord buildNotifReplyRequest(Context context, String trid, String replyText) {
        EventRecord eventRecord = null;
        JSONObject replyRequest = createBaseEvent(EventType.NOTIFICATION_REPLY);
        try {
            replyRequest.put(Keys.trIdKey, trid);
            replyRequest.put(Keys.actionReplyKey, replyText);
            replyRequest.put(Keys.actionKey, Keys.repliedKey);
            replyRequest = addQueryParams(context, replyRequest);
            eventRecord = new EventRecord(UrlBuilder.getReplyUrl(), replyRequest.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return eventRecord;
    }

    /**
     * Copies attribution query parameters into the event only while the session is not expired.
     * Three known keys are renamed, the sta key is dropped, and every other parameter keeps its
     * own name.
     */
    private JSONObject addQueryParams(Context context, JSONObject jsonObject) {
        try {
            if (prefs != null)
                attributionUri = Uri.parse(prefs.getAttributionParams());
            // If attributionUri is null, this throws, and the object is returned unchanged.
            Set<String> queryParameter = attributionUri.getQueryParameterNames();
            // With an expired session the object is returned without any attribution keys.
            if (!SessionManager.isSessionExpired(context)) {
                for (String queryParam : queryParameter) {
                    if (queryParam.equals(Keys.stmIdKey)) {
                        // Example: a query with the stm id key set to 7 and foo=bar adds the atci
                        // key as "7" and foo as "bar". getQueryParameter returns the first value
                        // when a name repeats.
                        jsonObject.put(Keys.atciKey, attributionUri.getQueryParameter(queryParam));
                    } else if (queryParam.equals(Keys.stmMediumKey)) {
                        jsonObject.put(Keys.atcmKey, attributionUri.getQueryParameter(queryParam));
                    } else if (queryParam.equals(Keys.stmSourceKey)) {
                        jsonObject.put(Keys.atcsKey, attributionUri.getQueryParameter(queryParam));
                    } else if (!queryParam.equals(Keys.staKey)) {
                        jsonObject.put(queryParam, attributionUri.getQueryParameter(queryParam));
                    }
                }
            }
        } catch (Exception e) {
            NCLogger.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Sends event id 82 with the class, method and message from ExceptionInfo, and adds no
     * attribution parameters; a null exceptionInfo is caught and null is returned.
     */
    EventRecord buildExceptionRequest(ExceptionInfo exceptionInfo) {
        EventRecord eventRecord = null;
        JSONObject exceptionEvent = createBaseEvent(EventType.EXCEPTION);
        try {
            exceptionEvent.put(Keys.eventIdKey, String.valueOf(82));
            exceptionEvent.put(Keys.classNameKey, exceptionInfo.getClassName());
            exceptionEvent.put(Keys.methodNameKey, exceptionInfo.getMethodName());
            exceptionEvent.put(Keys.errorMessageKey, exceptionInfo.getErrorMessage());
            eventRecord = new EventRecord(UrlBuilder.getReq1Url(), exceptionEvent.toString());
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
                    // Matching ignores case, so if two payload keys match, the one iterated last
                    // wins; each one is still copied under its own spelling.
                    if (key.equalsIgnoreCase(Keys.midKey)) {
                        midValue = payload.getString(key);
                    }
                    if (key.equalsIgnoreCase(Keys.inAppClickLinkKey)) {
                        clickLinkValue = payload.getString(key);
                    }
                }

                // Example: a payload holding only the mid "m1" yields a payload array containing
                // just the object with the iMid key set to "m1".
                JSONObject mappedEntry = new JSONObject();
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
