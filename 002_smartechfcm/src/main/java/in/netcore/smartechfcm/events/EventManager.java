/*
 * Turns SDK actions such as token registration, login, logout, profile updates, app events and
 * notification delivered, opened or replied into EventRecords built by RequestBuilder. Each record
 * is paired with an InAppEvent that carries a fixed numeric id, or the caller's id or name and
 * payload. dispatchEvent then adds a timestamp and identity and hands both to DispatchWorker for a
 * database insert; a network task is scheduled with WorkScheduler only once a row id comes back.
 * updateDevice and reportException skip the database and schedule their records directly. Every
 * public method catches all exceptions and only logs them, so failures never reach callers.
 */
package in.netcore.smartechfcm.events;

import android.content.Context;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.db.DispatchWorker;
import in.netcore.smartechfcm.db.RowInsertCallback;
import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.inapp.model.InAppEvent;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import org.json.JSONObject;

public class EventManager {
    public static final String logTag = EventManager.class.getSimpleName();
    /**
     * Shared instance holding the one RequestBuilder, DispatchWorker and DatabaseManager that
     * every tracking call uses.
     */
    private static EventManager instance = null;
    private RequestBuilder requestBuilder;
    private DispatchWorker dispatchWorker;
    private DatabaseManager database;

    private EventManager(Context context) {
        requestBuilder = new RequestBuilder(context);
        dispatchWorker = new DispatchWorker();
        database = DatabaseManager.getInstance(context);
    }

    /**
     * The instance is built from the Context of the first call only; later calls return it
     * whatever Context they pass.
     */
    public static EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context);
        }
        return instance;
    }

    /**
     * Any gateway other than FCM or Xiaomi leaves gwToken null, so it ends at the warning below
     * and no event is sent.
     */
    public void registerToken(final Context context, final GatewaySource gwSource) {
        try {
            String gwToken = null;
            if (gwSource == GatewaySource.GW_SOURCE_FCM) {
                gwToken = NetcorePrefs.getInstance(context).getRegId();
            } else if (gwSource == GatewaySource.GW_SOURCE_XIAOMI) {
                gwToken = NetcorePrefs.getInstance(context).getXiaomiToken();
            }
            if (gwToken == null) {
                NCLogger.w(logTag, " " + (gwSource == GatewaySource.GW_SOURCE_FCM ? "FCM" :
                        "Xiaomi") + " token is null");
                return;
            }
            // The token is saved before the settings refresh and the request build, so it stays in
            // the database even if either of those throws.
            DatabaseManager.getInstance(context).updateToken(gwToken, gwSource);
            requestBuilder.refreshSettings(context);
            final EventRecord eventRecord = requestBuilder.buildRegisterRequest(context, gwToken,
                    gwSource);
            // Only FCM and Xiaomi get this far, so FCM maps to REGISTER and every other source
            // reaching here maps to REGISTER_XIAOMI.
            final EventType eventType = gwSource == GatewaySource.GW_SOURCE_FCM ? EventType
                    .REGISTER : EventType.REGISTER_XIAOMI;
            // Fixed-id events such as this one carry an empty name and payload; dispatchEvent
            // fills in the timestamp and identity.
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(25));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, eventType, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void trackLogin(final Context context) {
        try {
            final EventRecord eventRecord = requestBuilder.buildLoginRequest(context);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(22));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, EventType.LOGIN, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void trackLogout(final Context context) {
        try {
            final EventRecord eventRecord = requestBuilder.buildLogoutRequest(context);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(23));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, EventType.LOGOUT, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void trackProfile(final Context context, final JSONObject profileEvent) {
        try {
            final EventRecord eventRecord = requestBuilder.buildProfileRequest(context, profileEvent);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(40));
            inAppEvent.setEventName("");
            // The in-app payload is the profile JSON as text, while the request gets the
            // JSONObject itself.
            inAppEvent.setPayload(profileEvent.toString());
            dispatchEvent(context, EventType.PROFILE_PUSH, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void trackAppEvent(final Context context, final int eventId, final String
            propertiesJsonString) {
        try {
            final String eventIdString = String.valueOf(eventId);
            final JSONObject appEventProperties;
            // An empty string gives an empty properties object; any other text must parse as JSON,
            // or the JSONException is caught below and nothing is dispatched. Example: eventId 7
            // with "" sends {} and an in-app event with id "7" and an empty payload.
            if (propertiesJsonString.isEmpty()) {
                appEventProperties = new JSONObject();
            } else {
                appEventProperties = new JSONObject(propertiesJsonString);
            }
            final EventRecord eventRecord = requestBuilder.buildAppEventRequest(context,
                    eventIdString, appEventProperties);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(eventId));
            inAppEvent.setEventName("");
            inAppEvent.setPayload(propertiesJsonString);
            dispatchEvent(context, EventType.APP_EVENT_TRACK, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void updateDevice(final Context context) {
        try {
            // An UPDATE is sent only when checkAndUpdateVersion returns true. It goes straight to
            // WorkScheduler, with no database row and no in-app event.
            if (requestBuilder.checkAndUpdateVersion(context)) {
                final EventRecord eventRecord =
                        requestBuilder.buildAppEventRequest(context, String
                                .valueOf(81), new JSONObject());
                WorkScheduler.enqueueNetworkTask(context, 0, EventType.UPDATE, eventRecord);
            }
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    /**
     * Name-based form of trackAppEvent: the in-app event gets id "0" plus the caller's event name,
     * and properties follow the same empty-string rule.
     */
    public void trackNgnEvent(final Context context, String eventName, final String
            propertiesJsonString) {
        try {
            final JSONObject appEventProperties;
            if (propertiesJsonString.isEmpty()) {
                appEventProperties = new JSONObject();
            } else {
                appEventProperties = new JSONObject(propertiesJsonString);
            }
            final EventRecord eventRecord = requestBuilder.buildNgnAppEventRequest(context,
                    eventName, appEventProperties);

            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(0));
            inAppEvent.setEventName(eventName);
            inAppEvent.setPayload(propertiesJsonString);
            dispatchEvent(context, EventType.NGN_APP_EVENT_TRACK, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void trackNotificationDelivered(final Context context, final JSONObject pnMeta, final
    String token, final String trid, final int isAmplified, final GatewaySource gatewaySource) {
        try {
            final EventRecord eventRecord = requestBuilder.buildNotifDeliveredRequest(context,
                    pnMeta, token, trid, isAmplified, gatewaySource);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(12));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, EventType.NOTIFICATION_DELIVERED, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
            // Unlike most tracking methods, this one also forwards the failure to
            // ExceptionLogScheduler under a method label, besides logging it.
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(logTag,
                    "notifDeliveredEvent", e.getMessage()));
        }
    }

    public void trackNotificationOpen(final Context context, final JSONObject pnMeta, final
    String token, final String trid, final String deeplink, final int isAmplified, final GatewaySource gateway) {
        try {
            // Settings are refreshed before the opened request is built. refresh catches its own
            // errors, so a failed refresh does not stop the event.
            refresh(context);
            final EventRecord eventRecord = requestBuilder.buildNotifOpenedRequest(context, pnMeta,
                    token, trid, deeplink, isAmplified, gateway);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(13));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, EventType.NOTIFICATION_OPEN, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(logTag,
                    "notifOpenedEvent", e.getMessage()));
        }
    }

    public void trackNotificationReply(final Context context, String replySource, String
            replyMessage) {
        try {
            final EventRecord eventRecord = requestBuilder.buildNotifReplyRequest(context,
                    replySource, replyMessage);
            final InAppEvent inAppEvent = new InAppEvent();
            inAppEvent.setEventId(String.valueOf(14));
            inAppEvent.setEventName("");
            inAppEvent.setPayload("");
            dispatchEvent(context, EventType.NOTIFICATION_REPLY, eventRecord, inAppEvent);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    public void refresh(Context context) {
        try {
            requestBuilder.refreshSettings(context);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    // stores the event and, once its row is inserted, queues it with the work manager
    private void dispatchEvent(final Context context, final EventType eventType,
                               final EventRecord eventRecord, final InAppEvent inAppEvent) {
        try {
            // The timestamp is taken at dispatch time, not when the caller's action was built.
            inAppEvent.setTimestamp(String.valueOf(Utils.currentTimeMillis()));
            inAppEvent.setIdentity(NetcorePrefs.getInstance(context).getIdentity());
            // A null record from the builder is dropped without a log entry.
            if (eventRecord != null) {
                dispatchWorker.enqueue(eventRecord, database, inAppEvent, new RowInsertCallback() {
                    @Override
                    public void onRowInserted(long taskId) {
                        // A taskId of -1 counts as a failed insert; the event is then only logged
                        // and is never queued for the network.
                        if (taskId != -1) {
                            // set db row id on the record
                            eventRecord.setRowId(taskId);
                            // The data field is emptied after the row is stored, so the queued
                            // record carries the row id with an empty data string.
                            eventRecord.data = "";
                            // queue the event with the work manager
                            WorkScheduler.enqueueNetworkTask(context, 0, eventType, eventRecord);
                        } else {
                            NCLogger.w(logTag, " Error occurred while inserting row into DB");
                        }
                    }
                });
            }
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }

    /**
     * Exception reports skip dispatchEvent and the database and go to ExceptionLogScheduler as
     * type EXCEPTION. A failure while building one is only logged locally and is not reported
     * again.
     */
    public void reportException(final Context context, final ExceptionInfo exceptionInfo) {
        try {
            final EventRecord exceptionRecord = requestBuilder.buildExceptionRequest(exceptionInfo);
            ExceptionLogScheduler.enqueueLog(context, EventType.EXCEPTION, exceptionRecord);
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
    }
}
