/*
 * Runs each scenario against BackendStub through the TestSupport helpers. received(path, n) reads
 * the n-th body a path got, and count reads how many requests a path got. Stored rows are read
 * through DatabaseManager.getPendingStoreForward, so a test can see an event kept until its send
 * succeeds and removed afterwards. The scenarios cover a plain send, a failed send retried by
 * SlaveDBSyncWorker, token registration with panel settings, exception logs, unchanged-profile
 * suppression and the session time limit.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.APP_ID;
import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.count;
import static in.netcore.smartechfcm.TestSupport.launch;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.settle;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.workmanager.SlaveDBSyncWorker;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events: built, stored, sent by the workers to the backend, and retried. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static int storedRows() {
        // Counts the rows getPendingStoreForward returns; after a successful send each test
        // expects this to reach 0.
        return DatabaseManager.getInstance(context()).getPendingStoreForward().size();
    }

    @Test
    public void eventIsStoredSentAndItsRowDeleted() throws Exception {
        Smartech smartech = startSdk();
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("qty", 2);
        // The coupon holds characters that URL or form encoding would change, so the equality
        // check below shows the value arrives as written.
        payload.put("coupon", "A&B +10%");
        smartech.trackEvent("Add_To_Cart", payload);

        JSONObject body = received("app_activity_ngn", 1);
        assertEquals("Add_To_Cart", body.getString("eventname"));
        // qty arrives as a JSON integer, not as a string.
        assertEquals(2, body.getJSONObject("payload").getInt("qty"));
        assertEquals("A&B +10%", body.getJSONObject("payload").getString("coupon"));
        assertEquals(APP_ID, body.getString("appid"));
        // The row is deleted only after the send, so its removal is awaited rather than asserted
        // right away.
        await(() -> storedRows() == 0);
    }

    @Test
    public void failedSendLeavesTheRowForTheSyncWorker() throws Exception {
        Smartech smartech = startSdk();
        // A 500 reply makes the first send fail, after which the row must still be stored.
        backend().setStatus("app_activity_ngn", 500);
        smartech.trackEvent("search", new HashMap<>());
        received("app_activity_ngn", 1);
        settle();
        assertEquals(1, storedRows());

        backend().setStatus("app_activity_ngn", 200);
        // With the status back at 200, running the sync worker resends the stored event as a
        // second app_activity_ngn request and then deletes its row.
        TestSupport.runWorker(SlaveDBSyncWorker.class);
        assertEquals("search", received("app_activity_ngn", 2).getString("eventname"));
        await(() -> storedRows() == 0);
    }

    @Test
    public void registerSendsTheStoredTokenOnceAndKeepsThePanelSettings() throws Exception {
        Smartech smartech = startSdk();
        // The panel values set here are what the asserts below expect to find in getExpiredFlag
        // (2) and getBar (1) after registering.
        backend().setPanel(2, 1);
        smartech.setDevicePushToken("token-1");
        assertEquals("token-1", received("pn_register", 1).getString("token"));
        settle();
        // After settling, there is still only one pn_register, so setting the token sent it
        // exactly once.
        assertEquals(1, count("pn_register"));
        await(() -> storedRows() == 0);
        assertEquals(2, NetcorePrefs.getInstance(context()).getExpiredFlag());
        assertEquals(1, NetcorePrefs.getInstance(context()).getBar());

        // The first launch starts a session and registers again: the token survives the reset.
        launch();
        assertEquals("token-1", received("pn_register", 2).getString("token"));
        assertEquals("token-1", smartech.getDevicePushToken());
    }

    @Test
    public void exceptionLogReachesReq1() throws Exception {
        startSdk();
        // The ExceptionInfo fields appear at the top level of the req1 body, next to its eventid.
        ExceptionLogScheduler.dispatchLog(context(), new ExceptionInfo("Carousel", "show", "no image"));
        JSONObject body = received("req1", 1);
        assertEquals("82", body.getString("eventid"));
        assertEquals("Carousel", body.getString("className"));
        assertEquals("no image", body.getString("errorMessage"));
    }

    @Test
    public void profileIsSentOnlyWhenItChanged() throws Exception {
        Smartech smartech = startSdk();
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("name", "Ada");
        smartech.updateUserProfile(profile);
        assertEquals("Ada", received("profilePush", 1).getJSONObject("profileDetails").getString("name"));
        // Sending the same map again adds no profilePush; only a changed name, checked further
        // down, produces a second request.
        smartech.updateUserProfile(profile);
        settle();
        assertEquals(1, count("profilePush"));
        profile.put("name", "Grace");
        smartech.updateUserProfile(profile);
        assertEquals("Grace", received("profilePush", 2).getJSONObject("profileDetails").getString("name"));
    }

    @Test
    public void newSessionStartsAfterThirtyMinutesAway() throws Exception {
        startSdk();
        NetcorePrefs prefs = NetcorePrefs.getInstance(context());
        prefs.setSessionId("first");
        // 29 minutes is 1,740,000 ms, and that gap keeps the session id. 31 minutes (1,860,000 ms)
        // gives a new id, so the limit lies between the two.
        prefs.setLastAppActiveTimeStamp(System.currentTimeMillis() - 29 * 60 * 1000);
        in.netcore.smartechfcm.util.SessionManager.updateSession(context(), true);
        assertEquals("first", prefs.getSessionId());
        prefs.setLastAppActiveTimeStamp(System.currentTimeMillis() - 31 * 60 * 1000);
        in.netcore.smartechfcm.util.SessionManager.updateSession(context(), true);
        assertNotEquals("first", prefs.getSessionId());
    }
}
