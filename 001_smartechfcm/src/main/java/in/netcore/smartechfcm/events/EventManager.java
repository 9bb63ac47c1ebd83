package in.netcore.smartechfcm.events;

import android.content.Context;
import android.util.Log;

import in.netcore.smartechfcm.db.InsertCallback;
import in.netcore.smartechfcm.db.NotificationStore;
import in.netcore.smartechfcm.db.WriteQueue;
import in.netcore.smartechfcm.e.ApiRequest;
import in.netcore.smartechfcm.e.EventType;
import in.netcore.smartechfcm.util.SdkPreferences;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import org.json.JSONObject;

/**
 * Central event aggregator responsible for queuing and dispatching all SDK events.
 */
public class EventManager {
    public static final String TAG = EventManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the process, so contexts passed to later
     * calls are not used to build anything new.
     */
    private static EventManager instance = null;

    private RequestBuilder requestBuilder;
    private WriteQueue queue;
    private NotificationStore prefs;

    /**
     * This is the only RequestBuilder built here, so the values it reads once at construction
     * (device id, app version, time zone) stay fixed for this instance.
     */
    private EventManager(Context context) {
        requestBuilder = new RequestBuilder(context);
        queue = new WriteQueue();
        prefs = NotificationStore.getInstance(context);
    }

    /**
     * Returns the singleton instance of {@code EventManager}.
     *
     * @param context Application or activity context
     */
    public static EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context);
        }
        return instance;
    }

    /**
     * Registers the device by submitting the stored push token.
     *
     * @param context Application or activity context
     */
    public void register(Context context) {
        try {
            // A null token stops registration here: nothing is saved and no request is built.
            String newToken = SdkPreferences.getInstance(context).getToken();
            if (newToken == null) {
                Log.w(TAG, "Pushlane: Token is Null");
                return;
            }
            // The token is saved before reloadPrefs so that the builder re-reads the token store
            // after this write.
            NotificationStore.getInstance(context).saveToken(newToken);
            requestBuilder.reloadPrefs(context);
            ApiRequest request = requestBuilder.buildRegisterRequest(context, newToken);
            // Register goes straight to the scheduler without the DB queue used by dispatch, so
            // the request keeps its full payload and has no row id.
            WorkScheduler.enqueueNetworkTask(0, EventType.REGISTER, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Queues a login event.
     *
     * @param context Application or activity context
     */
    public void login(Context context) {
        try {
            ApiRequest request = requestBuilder.buildLoginRequest(context);
            dispatch(context, EventType.LOGIN, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Queues a logout event.
     *
     * @param context Application or activity context
     */
    public void logout(Context context) {
        try {
            ApiRequest request = requestBuilder.buildLogoutRequest(context);
            dispatch(context, EventType.LOGOUT, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks a profile push event carrying the supplied payload.
     *
     * @param context     Application or activity context
     * @param profileData JSON payload containing profile attributes
     */
    public void trackProfilePush(Context context, JSONObject profileData) {
        try {
            ApiRequest request = requestBuilder.buildProfilePushRequest(context, profileData);
            dispatch(context, EventType.PROFILE_PUSH, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks an application event by its numeric code.
     *
     * @param context      Application or activity context
     * @param eventId      Numeric event identifier
     * @param eventPayload JSON string containing the event data
     */
    public void trackAppEvent(Context context, int eventId, String eventPayload) {
        try {
            String eventCode = String.valueOf(eventId);
            // An empty string becomes an empty object. A null or malformed payload throws, is
            // logged, and the event is dropped.
            JSONObject payloadJson = eventPayload.isEmpty() ? new JSONObject() : new JSONObject(eventPayload);
            ApiRequest request = requestBuilder.buildAppEventRequest(context, eventCode, payloadJson);
            dispatch(context, EventType.APP_EVENT_TRACK, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Checks whether the SDK, OS or app version has changed and schedules an update event if so.
     *
     * @param context Application or activity context
     */
    public void update(Context context) {
        try {
            if (requestBuilder.isVersionChanged(context)) {
                // isVersionChanged has already stored the new versions, so this is sent once per
                // change. Like register, it skips the DB queue.
                ApiRequest request = requestBuilder.buildAppEventRequest(context, String.valueOf(26), new JSONObject());
                WorkScheduler.enqueueNetworkTask(0, EventType.UPDATE, request);
            }
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks an NGN application event by its string identifier.
     *
     * @param context      Application or activity context
     * @param eventId      String event identifier
     * @param eventPayload JSON string containing the event data
     */
    public void trackNgnAppEvent(Context context, String eventId, String eventPayload) {
        try {
            // An empty payload becomes {}, which has no "payload" object, so
            // buildNgnAppEventRequest returns null and nothing is dispatched.
            JSONObject payload = eventPayload.isEmpty() ? new JSONObject() : new JSONObject(eventPayload);
            ApiRequest request = requestBuilder.buildNgnAppEventRequest(context, eventId, payload);
            dispatch(context, EventType.NGN_APP_EVENT_TRACK, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks a notification delivery event for the given campaign and device token.
     *
     * @param context        Application or activity context
     * @param token          Device FCM token
     * @param notificationId Campaign identifier
     * @param deliveryStatus Delivery status code
     */
    public void trackNotificationDelivered(Context context, String token, String notificationId, int deliveryStatus) {
        try {
            ApiRequest request = requestBuilder.buildDeliveredRequest(context, token, notificationId, deliveryStatus);
            dispatch(context, EventType.NOTIFICATION_DELIVERED, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks a notification open event for the given campaign, device token, and button.
     *
     * @param context        Application or activity context
     * @param token          Device FCM token
     * @param notificationId Campaign identifier
     * @param buttonId       Response button identifier
     */
    public void trackNotificationOpen(Context context, String token, String notificationId, String buttonId) {
        try {
            // Refreshes user id, app key and stored token before the open request is built.
            refresh(context);
            ApiRequest request = requestBuilder.buildOpenRequest(context, token, notificationId, buttonId);
            dispatch(context, EventType.NOTIFICATION_OPEN, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Tracks a notification reply event for the given campaign and reply text.
     *
     * @param context        Application or activity context
     * @param notificationId Campaign identifier
     * @param replyText      Reply text entered by the user
     */
    public void trackNotificationReply(Context context, String notificationId, String replyText) {
        try {
            ApiRequest request = requestBuilder.buildReplyRequest(context, notificationId, replyText);
            dispatch(context, EventType.NOTIFICATION_REPLY, request);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Reloads the request builder's cached preferences.
     *
     * @param context Application or activity context
     */
    public void refresh(Context context) {
        try {
            requestBuilder.reloadPrefs(context);
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }

    /**
     * Stores the request in the DB queue first and schedules the network task only after a row
     * exists, from the insert callback.
     */
    private void dispatch(final Context context, final EventType eventType, final ApiRequest request) {
        try {
            // Null means the build failed or, for profile push, the data was unchanged; nothing is
            // queued.
            if (request != null) {
                queue.enqueue(request, prefs, new InsertCallback() {
                    @Override
                    public void onInserted(long rowId) {
                        // -1 means the insert failed; the event is then neither scheduled nor
                        // retried here.
                        if (rowId != -1L) {
                            request.setRowId(rowId);
                            // Once the row exists, the scheduled request carries its row id and an
                            // emptied payload instead of the body.
                            request.payload = "";
                            WorkScheduler.enqueueNetworkTask(0, eventType, request);
                        } else {
                            Log.w(TAG, "Pushlane: Error occurred while deleting row from DB");
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Pushlane Error: " + e.getMessage());
        }
    }
}
