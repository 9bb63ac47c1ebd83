/*
 * Tests the public entry points a host app calls, each checked by what reached the fake backend:
 * registration on first launch, sessions, push token, login and logout, location, opt out,
 * logging, the device id, the push icon colour and bad input. Sessions are driven by moving the
 * stored last-active time back before an activity resumes, so a gap over 30 minutes starts a new
 * session id while a shorter one keeps it. Each test starts the SDK with startSdk and reads the
 * backend through received or count.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.APP_ID;
import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.count;
import static in.netcore.smartechfcm.TestSupport.launch;
import static in.netcore.smartechfcm.TestSupport.newApp;
import static in.netcore.smartechfcm.TestSupport.receivePush;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.relaunch;
import static in.netcore.smartechfcm.TestSupport.settle;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import in.netcore.smartechfcm.prefs.NetcorePrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The public facade, as a host app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SmartechTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** The app_activity events received, by event id. */
    private static boolean receivedAppEvent(String eventId) throws Exception {
        // Returns true as soon as any app_activity body has this event id; callers await it
        // because launch events arrive asynchronously.
        for (String body : backend().received("app_activity")) {
            if (new JSONObject(body).getString("eventid").equals(eventId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchRegistersTracksTheLaunchAndSyncsRules() throws Exception {
        Smartech smartech = startSdk();
        // A token already stored before launch is sent in the first register, with the device
        // unique id as pushid.
        NetcorePrefs.getInstance(app()).setRegId("stored-token");
        launch();
        JSONObject register = received("pn_register", 1);
        assertEquals("stored-token", register.getString("token"));
        assertEquals(smartech.getDeviceUniqueId(), register.getString("pushid"));
        // Launch sends app events 21 and 20, requests one rule sync and schedules the periodic
        // push amplification work.
        await(() -> receivedAppEvent("21") && receivedAppEvent("20"));
        assertEquals(1, count("inappactivity/" + APP_ID + ".json"));
        List<WorkInfo> pushAmp = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PERIODIC_PUSHAMP").get();
        assertEquals(WorkInfo.State.ENQUEUED, pushAmp.get(0).getState());

        String session = NetcorePrefs.getInstance(app()).getSessionId();
        // Last active 31 minutes ago makes the relaunch start a new session, while the launch
        // event sent earlier keeps the old id.
        NetcorePrefs.getInstance(app()).setLastAppActiveTimeStamp(System.currentTimeMillis() - 31 * 60 * 1000);
        ActivityController<TestSupport.HostActivity> activity = relaunch();
        assertNotEquals(session, NetcorePrefs.getInstance(app()).getSessionId());
        assertEquals(session, new JSONObject(backend().received("app_activity").get(0)).getString("sessionid"));
        // Events tracked after the relaunch carry the new session id.
        smartech.trackEvent("search", new HashMap<>());
        String newSession = NetcorePrefs.getInstance(app()).getSessionId();
        assertEquals(newSession, received("app_activity_ngn", 1).getString("sessionid"));

        // back to the same process: within 30 minutes the session goes on, past them a new one starts
        returnAfterMinutes(activity, 29);
        smartech.trackEvent("search", new HashMap<>());
        assertEquals(newSession, received("app_activity_ngn", 2).getString("sessionid"));
        returnAfterMinutes(activity, 31);
        smartech.trackEvent("search", new HashMap<>());
        assertNotEquals(newSession, NetcorePrefs.getInstance(app()).getSessionId());
        assertEquals(NetcorePrefs.getInstance(app()).getSessionId(), received("app_activity_ngn", 3).getString("sessionid"));
    }

    /**
     * Stops and restarts the same activity with the last-active time moved back, so the SDK sees a
     * return within the same process; multiplying by 1000L keeps the milliseconds in long.
     */
    private static void returnAfterMinutes(ActivityController<TestSupport.HostActivity> activity, int minutes) {
        activity.pause().stop();
        NetcorePrefs.getInstance(app()).setLastAppActiveTimeStamp(System.currentTimeMillis() - minutes * 60 * 1000L);
        // Restart then resume runs the activity's return path, where the SDK compares the gap.
        activity.restart().resume();
    }

    @Test
    public void pushTokenIsSetReadAndRefreshedByFcm() throws Exception {
        Smartech smartech = startSdk();
        smartech.setDevicePushToken("token-1");
        assertEquals("token-1", smartech.getDevicePushToken());
        assertEquals("token-1", received("pn_register", 1).getString("token"));

        // A new token arriving through the SDK's FirebaseMessagingService replaces the stored one
        // and is registered again.
        Robolectric.setupService(FirebaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", smartech.getDevicePushToken());
        assertEquals("token-2", received("pn_register", 2).getString("token"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        Smartech smartech = startSdk();
        smartech.login("ada");
        assertEquals("ada", smartech.getUserIdentity());
        assertEquals("ada", received("pn_login", 1).getString("identity"));

        // Logout with false sends pn_logout but keeps the identity; with true the identity becomes
        // empty.
        smartech.logoutAndClearUserIdentity(false);
        assertEquals("ada", received("pn_logout", 1).getString("identity"));
        assertEquals("ada", smartech.getUserIdentity());
        smartech.logoutAndClearUserIdentity(true);
        received("pn_logout", 2);
        assertEquals("", smartech.getUserIdentity());

        smartech.setUserIdentity("bob");
        assertEquals("bob", smartech.getUserIdentity());
        smartech.clearUserIdentity();
        assertEquals("", smartech.getUserIdentity());
    }

    @Test
    public void locationGoesWithTheNextEvent() throws Exception {
        Smartech smartech = startSdk();
        Location location = new Location("gps");
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        // The next tracked event carries the location as lat and lng strings.
        smartech.setUserLocation(location);
        smartech.trackEvent("search", new HashMap<>());
        JSONObject event = received("app_activity_ngn", 1);
        assertEquals("12.5", event.getString("lat"));
        assertEquals("77.25", event.getString("lng"));
    }

    @Test
    public void optedOutUserIsNotTracked() throws Exception {
        Smartech smartech = startSdk();
        // While opted out neither events nor profile updates reach the backend; settle makes sure
        // nothing is merely late.
        smartech.optOut(true);
        assertTrue(smartech.getOptOutStatus());
        smartech.trackEvent("search", new HashMap<>());
        smartech.updateUserProfile(map("name", "Ada"));
        settle();
        assertEquals(0, count("app_activity_ngn") + count("profilePush"));

        smartech.optOut(false);
        // Opting back in lets the next event through.
        smartech.trackEvent("search", new HashMap<>());
        received("app_activity_ngn", 1);
    }

    @Test
    public void debugLevelLetsTheLibraryLog() throws Exception {
        Smartech smartech = startSdk();
        // At level 7 the empty event name logs nothing under the library's tag; at level 4 it logs
        // the empty-name message.
        smartech.setDebugLevel(7);
        smartech.trackEvent("", new HashMap<>());
        assertTrue(ShadowLog.getLogsForTag("Netcore").isEmpty());
        smartech.setDebugLevel(4);
        smartech.trackEvent("", new HashMap<>());
        assertEquals("SMTLogger : Event name null or empty.", ShadowLog.getLogsForTag("Netcore").get(0).msg);
    }

    @Test
    public void deviceUniqueIdIsTheGuidItKeeps() throws Exception {
        Smartech smartech = startSdk();
        String guid = smartech.getDeviceUniqueId();
        // The id is 36 characters, the length of a UUID string, and is sent as pushid on events.
        assertEquals(36, guid.length());
        smartech.trackEvent("search", new HashMap<>());
        assertEquals(guid, received("app_activity_ngn", 1).getString("pushid"));

        // Initializing again keeps the same id.
        Smartech.getInstance(new WeakReference<>(app())).initializeSdk(app());
        assertEquals(guid, smartech.getDeviceUniqueId());
    }

    @Test
    public void pushIconColourIsUsedByTheNextNotification() throws Exception {
        Smartech smartech = startSdk();
        smartech.setPushIconColor(Color.RED);
        assertEquals(Color.RED, smartech.getPushIconColor());
        // The colour set before the push arrives is applied to the posted notification, and a
        // reset returns Color.GRAY.
        receivePush(new JSONObject().put("trid", "t-1").put("title", "Sale"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Color.RED, notification.color);
        smartech.resetPushIconColor();
        assertEquals(Color.GRAY, smartech.getPushIconColor());
    }

    @Test
    public void harmlessMistakesTrackNothing() throws Exception {
        Smartech smartech = startSdk();
        // An empty event name, an empty login and an empty profile map are all ignored, and the
        // identity stays empty.
        smartech.trackEvent("", map("qty", 1));
        smartech.login("");
        smartech.updateUserProfile(new HashMap<>());
        settle();
        assertEquals("", smartech.getUserIdentity());
        assertEquals(0, count("app_activity_ngn") + count("pn_login") + count("profilePush"));

        // An app whose id is too-short still initializes but sends no events, login or launch
        // activity.
        Application app = newApp("too-short");
        Smartech.getInstance(new WeakReference<>(app)).initializeSdk(app);
        Smartech shortId = Smartech.getInstance(new WeakReference<>(app));
        shortId.trackEvent("search", new HashMap<>());
        shortId.login("ada");
        launch();
        settle();
        assertEquals(0, count("app_activity_ngn") + count("pn_login") + count("app_activity"));
    }
}
