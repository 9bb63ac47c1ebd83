/*
 * Turns SDK events into ApiRequest objects, each holding a target URL and a JSON body string. The
 * constructor reads device and app details once, and reloadPrefs later refreshes the user id,
 * endpoint, stored token and app key from preferences. Every builder except
 * buildProfilePushRequest starts from createPayload, which adds the fields shared by all events
 * and varies the token and nonce fields by event type. Each then adds its own fields, and most
 * merge in the endpoint's query parameters through addQueryParams. Any exception inside a builder
 * makes it return null, and EventManager's dispatch enqueues nothing for a null request.
 */
package in.netcore.smartechfcm.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import in.netcore.smartechfcm.AppIdProvider;
import in.netcore.smartechfcm.SdkState;
import in.netcore.smartechfcm.db.NotificationStore;
import in.netcore.smartechfcm.e.ApiRequest;
import in.netcore.smartechfcm.e.EventType;
import in.netcore.smartechfcm.e.PayloadKeys;
import in.netcore.smartechfcm.util.CommonUtils;
import in.netcore.smartechfcm.util.EndpointUrls;
import in.netcore.smartechfcm.util.ForegroundState;
import in.netcore.smartechfcm.util.SdkPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds {@link ApiRequest} objects for the SDK's event types.
 * Encapsulates payload construction, URL resolution, and request body assembly.
 */
public class RequestBuilder {
    public static final String TAG = RequestBuilder.class.getSimpleName();

    /**
     * Read from NotificationStore's old token and refreshed by reloadPrefs; createPayload sends it
     * only for REGISTER and NOTIFICATION_REPLY payloads.
     */
    private String storedToken = "";
    private String appId = "";

    /**
     * appKey, userId and endpointUri are refreshed by reloadPrefs, while the other string fields
     * here keep the values set in the constructor for the builder's lifetime.
     */
    private String appKey = "";
    private String platform = "";
    private String osVersion = "";
    private String deviceId = "";
    private String appVersion = "";
    private String sdkVersion = "";
    private String accountId = "";
    private String timeZoneOffset = "";
    private String userId = "";
    private String fcmToken = "";
    private SdkPreferences preferences;
    /**
     * Re-parsed from preferences on every addQueryParams call, so query parameters always follow
     * the latest stored endpoint.
     */
    private Uri endpointUri;
    /**
     * Its output is parsed as a Long in createPayload, so TIMESTAMP_PATTERN must produce only
     * digits.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat(PayloadKeys.TIMESTAMP_PATTERN, Locale.getDefault());

    /**
     * Initialises the builder, reading device info and preferences from the provided context.
     *
     * @param context Application or activity context
     */
    RequestBuilder(Context context) {
        // Any failure below leaves the remaining fields at their empty-string defaults, and the
        // builder is still created.
        try {
            preferences = SdkPreferences.getInstance(context);
            deviceId = SdkState.getAppName(context);
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // A missing package is logged and leaves appVersion empty, and the rest of the
                // setup still runs.
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Pushlane Error: " + e.getMessage());
            }
            String uri = preferences.getEndpointUri();
            endpointUri = Uri.parse(uri);
            appKey = preferences.getAppKey();
            appId = AppIdProvider.getInstance().getAppId(context);
            platform = "Android";
            osVersion = String.valueOf(Build.VERSION.RELEASE);
            // Must stay equal to the SDK version literal in isVersionChanged, or every call there
            // would report a change.
            sdkVersion = "2.0.10";
            accountId = preferences.getAccountId();
            fcmToken = preferences.getFcmToken();
            storedToken = NotificationStore.getInstance(context).getOldToken();
            // The SimpleDateFormat "ZZZZ" pattern renders the device's current zone offset as
            // text; it is computed once, so a later zone change is not seen.
            timeZoneOffset = new SimpleDateFormat("ZZZZ", Locale.getDefault())
                    .format(System.currentTimeMillis());
            // Runs last, so userId, endpoint, stored token and app key all come from the same
            // preference read.
            reloadPrefs(context);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    private JSONObject createPayload(EventType eventType) {
        JSONObject json = new JSONObject();
        try {
            // Computed before any put, so if the formatted time is not numeric, the
            // NumberFormatException is logged and an empty JSON object is returned.
            Long timestamp = Long.valueOf(timestampFormat.format(new Date()));
            json.put(PayloadKeys.APP_KEY, appKey);
            json.put(PayloadKeys.APP_ID, appId);
            json.put(PayloadKeys.USER_ID, userId);
            json.put(PayloadKeys.PLATFORM, platform);
            json.put(PayloadKeys.MANUFACTURER, Build.MANUFACTURER);
            json.put(PayloadKeys.MODEL, Build.MODEL);
            json.put(PayloadKeys.OS_VERSION, osVersion);
            json.put(PayloadKeys.DEVICE_ID, deviceId);
            json.put(PayloadKeys.APP_VERSION, appVersion);
            json.put(PayloadKeys.SDK_VERSION, sdkVersion);
            json.put(PayloadKeys.TIME_ZONE, timeZoneOffset);
            json.put(PayloadKeys.TIMESTAMP, timestamp);

            if (preferences != null) {
                // An empty stored identity is sent as JSON null instead of an empty string.
                json.put(PayloadKeys.PRIMARY_IDENTITY, preferences.getPrimaryIdentity().equals("") ? JSONObject.NULL : preferences.getPrimaryIdentity());
                json.put(PayloadKeys.SECONDARY_IDENTITY, preferences.getSecondaryIdentity().equals("") ? JSONObject.NULL : preferences.getSecondaryIdentity());
                json.put(PayloadKeys.ACCOUNT_ID, preferences.getAccountId());
            }

            if (includesUserId(eventType)) {
                json.put(PayloadKeys.STORED_TOKEN, storedToken);
            }

            if (!isNotificationEvent(eventType)) {
                // Delivered, open and reply payloads leave out the FCM token; the delivered and
                // open builders add the caller-supplied token instead.
                json.put(PayloadKeys.FCM_TOKEN, fcmToken);
            }

            if (!isDeliveryOrOpenEvent(eventType)) {
                // Only delivered and open events skip the nonce, so reply and every other event
                // still get one.
                json.put(PayloadKeys.NONCE, String.valueOf(CommonUtils.generateNonce()));
            }

        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return json;
    }

    /**
     * Compares the stored SDK, OS and app version strings with the current ones. On any mismatch
     * it stores all three current values and returns true, so each change is reported once;
     * EventManager.update then enqueues event code 26. If the package lookup fails, it returns
     * false and leaves the stored values unchanged.
     */
    boolean isVersionChanged(Context context) {
        try {
            String currentOS = String.valueOf(Build.VERSION.RELEASE);
            String currentSDK = "2.0.10";
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String currentApp = info.versionName;
            if (preferences == null) {
                preferences = SdkPreferences.getInstance(context);
            }
            if (preferences.getSdkVersionStored().equals(currentSDK) &&
                    preferences.getOsVersionStored().equals(currentOS) &&
                    preferences.getAppVersionStored().equals(currentApp)) {
                return false;
            } else {
                preferences.setSdkVersion(currentSDK);
                preferences.setOsVersion(currentOS);
                preferences.setAppVersion(currentApp);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Refreshes only userId, endpointUri, storedToken and appKey. It is called from the
     * constructor, from buildOpenRequest and from EventManager's register and refresh.
     */
    void reloadPrefs(Context context) {
        if (preferences == null) {
            preferences = SdkPreferences.getInstance(context);
        }
        userId = preferences.getUserId();
        String uri = preferences.getEndpointUri();
        endpointUri = Uri.parse(uri);
        storedToken = NotificationStore.getInstance(context).getOldToken();
        appKey = preferences.getAppKey();
    }

    /**
     * True only for REGISTER and NOTIFICATION_REPLY, which decides whether createPayload adds the
     * stored token.
     */
    private boolean includesUserId(EventType type) {
        return type == EventType.REGISTER ||
                type == EventType.NOTIFICATION_REPLY;
    }

    private boolean isNotificationEvent(EventType event) {
        return event == EventType.NOTIFICATION_DELIVERED ||
                event == EventType.NOTIFICATION_OPEN ||
                event == EventType.NOTIFICATION_REPLY;
    }

    private boolean isDeliveryOrOpenEvent(EventType event) {
        return event == EventType.NOTIFICATION_DELIVERED ||
                event == EventType.NOTIFICATION_OPEN;
    }

    ApiRequest buildRegisterRequest(Context context, String token) {
        ApiRequest apiRequest = null;
        JSONObject payloadJson = createPayload(EventType.REGISTER);
        try {
            // The stored retry count is copied into the body and then reset to 0 in preferences,
            // before the URL and request are built.
            int retryCount = SdkPreferences.getInstance(context).getRetryCount();
            // Query parameters are merged before the event code is put, so the code 25 here
            // replaces any query parameter stored under the same key.
            JSONObject json = addQueryParams(context, payloadJson);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(25));
            json.put(PayloadKeys.TOKEN, token);
            json.put(PayloadKeys.RETRY_COUNT, retryCount);
            SdkPreferences.getInstance(context).setRetryCount(0);
            String url = EndpointUrls.getRegisterUrl(context);
            apiRequest = new ApiRequest(url, passThrough(json.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildLoginRequest(Context context) {
        ApiRequest apiRequest = null;
        JSONObject payloadJson = createPayload(EventType.LOGIN);
        try {
            JSONObject json = addQueryParams(context, payloadJson);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(22));
            String url = EndpointUrls.getLoginUrl(context);
            apiRequest = new ApiRequest(url, passThrough(json.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildLogoutRequest(Context context) {
        ApiRequest apiRequest = null;
        JSONObject payloadJson = createPayload(EventType.LOGOUT);
        try {
            JSONObject json = addQueryParams(context, payloadJson);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(23));
            String url = EndpointUrls.getLogoutUrl(context);
            apiRequest = new ApiRequest(url, passThrough(json.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    /**
     * Builds its body by hand, without createPayload, so it carries only app key, app id, account
     * id, user id, time zone, profile data and event code 40.
     */
    ApiRequest buildProfilePushRequest(Context context, JSONObject payloadJson) {
        ApiRequest apiRequest = null;
        JSONObject json = new JSONObject();
        try {
            json.put(PayloadKeys.APP_KEY, appKey);
            json.put(PayloadKeys.APP_ID, appId);
            json.put(PayloadKeys.ACCOUNT_ID, SdkPreferences.getInstance(context).getAccountId());
            json.put(PayloadKeys.USER_ID, userId);
            json.put(PayloadKeys.PROFILE_DATA, payloadJson);
            json.put(PayloadKeys.TIME_ZONE, timeZoneOffset);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(40));
            String newHash = CommonUtils.hashString(payloadJson.toString());
            // A request is built only when the profile data's hash differs from the last stored
            // hash or preferences ask for a forced send. Otherwise null is returned and
            // EventManager queues nothing.
            if (!CommonUtils.hashString(payloadJson.toString()).equals(preferences.getLastHash()) ||
                    preferences.shouldForceSend()) {
                String url = EndpointUrls.getProfilePushUrl(context);
                apiRequest = new ApiRequest(url, passThrough(json.toString()));
            }
            // The new hash is saved even when no request was built, so sending identical profile
            // data again stays suppressed unless a forced send is set.
            SdkPreferences.getInstance(context).setHash(newHash);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildAppEventRequest(Context context, String eventCode, JSONObject payloadJson) {
        ApiRequest apiRequest = null;
        JSONObject json = createPayload(EventType.APP_EVENT_TRACK);
        try {
            json.put(PayloadKeys.EVENT_CODE, eventCode);

            if (SdkState.controlGroupEnabled) {
                json.put(PayloadKeys.CONTROL_GROUP_HIT, SdkState.controlGroupHit);
                json.put(PayloadKeys.LAST_RULE_ID, SdkState.lastRuleId);

                // Parsed only when the control group is enabled, so a non-numeric event code then
                // throws, is logged, and returns null.
                if (Integer.parseInt(eventCode) == 41) {
                    json.put(PayloadKeys.RULE_STATUS, SdkState.checkAndMarkShown(SdkState.lastRuleId));
                }
            }

            // The string "{}" has length 2, so a "payload" array is read only when the object has
            // at least one key. A non-empty object without a "payload" array throws and yields
            // null.
            if (payloadJson.toString().length() > 2) {
                JSONArray payload = payloadJson.getJSONArray("payload");
                json.put(PayloadKeys.PAYLOAD, payload);
            }

            // Here query parameters are merged after the event fields, so a parameter with the
            // same key as an event field replaces it.
            JSONObject finalJson = addQueryParams(context, json);

            String url = EndpointUrls.getAppEventUrl(context);
            apiRequest = new ApiRequest(url, passThrough(finalJson.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildNgnAppEventRequest(Context context, String eventId, JSONObject payloadJson) {
        ApiRequest apiRequest = null;
        JSONObject json = createPayload(EventType.NGN_APP_EVENT_TRACK);
        try {
            json.put(PayloadKeys.NGN_EVENT_ID, eventId);
            // The payload must hold a "payload" object. EventManager turns an empty payload string
            // into an empty object, which fails here and returns null.
            JSONObject payload = payloadJson.getJSONObject("payload");
            json.put(PayloadKeys.PAYLOAD, payload);

            if (SdkState.controlGroupEnabled) {
                json.put(PayloadKeys.CONTROL_GROUP_HIT, SdkState.controlGroupHit);
                json.put(PayloadKeys.LAST_RULE_ID, SdkState.lastRuleId);
            }

            JSONObject finalJson = addQueryParams(context, json);
            String url = EndpointUrls.getNgnAppEventUrl(context);
            apiRequest = new ApiRequest(url, passThrough(finalJson.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildDeliveredRequest(Context context, String token, String campaignId, int deliveryStatus) {
        ApiRequest apiRequest = null;
        // Unlike the other builders that use createPayload, this one does not merge query
        // parameters, so the body holds only the base payload and delivery fields.
        JSONObject json = createPayload(EventType.NOTIFICATION_DELIVERED);
        try {
            json.put(PayloadKeys.NOTIFICATION_ID, campaignId);
            json.put(PayloadKeys.TOKEN, token);
            json.put(PayloadKeys.DELIVERY_STATUS, deliveryStatus);
            json.put(PayloadKeys.EVENT_TYPE, PayloadKeys.DELIVERED);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(12));
            String url = EndpointUrls.getDeliveredUrl(context);
            apiRequest = new ApiRequest(url, passThrough(json.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildOpenRequest(Context context, String token, String campaignId, String buttonId) {
        // Refreshes the user id, endpoint, stored token and app key just before building, so an
        // open event always uses current preferences.
        reloadPrefs(context);
        ApiRequest apiRequest = null;
        JSONObject json = createPayload(EventType.NOTIFICATION_OPEN);
        try {
            json.put(PayloadKeys.NOTIFICATION_ID, campaignId);
            json.put(PayloadKeys.TOKEN, token);
            json.put(PayloadKeys.BUTTON_ID, buttonId);
            json.put(PayloadKeys.EVENT_TYPE, PayloadKeys.OPENED);
            json.put(PayloadKeys.EVENT_CODE, String.valueOf(13));
            JSONObject finalJson = addQueryParams(context, json);
            String url = EndpointUrls.getOpenUrl(context);
            apiRequest = new ApiRequest(url, passThrough(finalJson.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    ApiRequest buildReplyRequest(Context context, String campaignId, String replyText) {
        ApiRequest apiRequest = null;
        // No event code is put for replies; the event type REPLIED is the only marker added.
        JSONObject json = createPayload(EventType.NOTIFICATION_REPLY);
        try {
            json.put(PayloadKeys.NOTIFICATION_ID, campaignId);
            json.put(PayloadKeys.REPLY_TEXT, replyText);
            json.put(PayloadKeys.EVENT_TYPE, PayloadKeys.REPLIED);
            JSONObject finalJson = addQueryParams(context, json);
            String url = EndpointUrls.getReplyUrl(context);
            apiRequest = new ApiRequest(url, passThrough(finalJson.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return apiRequest;
    }

    /**
     * Appends the endpoint URI's query parameters to the payload JSON.
     * Skipped when the app is in the background.
     *
     * @param context Application or activity context
     * @param json    The JSON object to enrich with query parameters
     * @return The enriched {@link JSONObject}
     */
    private JSONObject addQueryParams(Context context, JSONObject json) {
        // When the app is in the background, the JSON comes back unchanged. Otherwise each query
        // parameter of the stored endpoint is copied in, and a later key overwrites an earlier one
        // with the same name.
        try {
            if (preferences != null) {
                endpointUri = Uri.parse(preferences.getEndpointUri());
            }
            // On Android, an opaque URI throws UnsupportedOperationException here; it is caught
            // and the JSON is returned without query parameters.
            Set<String> paramKeys = endpointUri.getQueryParameterNames();
            if (!ForegroundState.isInBackground(context)) {
                for (String key : paramKeys) {
                    // The three UTM keys are stored under the SOURCE, MEDIUM and CAMPAIGN
                    // parameter names, IGNORED_PARAM is dropped, and any other key is copied under
                    // its own name.
                    if (key.equals(PayloadKeys.UTM_SOURCE)) {
                        json.put(PayloadKeys.SOURCE_PARAM, endpointUri.getQueryParameter(key));
                    } else if (key.equals(PayloadKeys.UTM_MEDIUM)) {
                        json.put(PayloadKeys.MEDIUM_PARAM, endpointUri.getQueryParameter(key));
                    } else if (key.equals(PayloadKeys.UTM_CAMPAIGN)) {
                        json.put(PayloadKeys.CAMPAIGN_PARAM, endpointUri.getQueryParameter(key));
                    } else if (!key.equals(PayloadKeys.IGNORED_PARAM)) {
                        json.put(key, endpointUri.getQueryParameter(key));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
        return json;
    }

    private String passThrough(String data) {
        return data;
    }
}
