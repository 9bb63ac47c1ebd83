/*
 * Tests the push path under Robolectric against the fake backend. receivePush hands a payload to
 * the SDK, which stores it in its inbox, posts a notification on the shadow NotificationManager
 * and reports delivery. Tapping the notification's PendingIntent then sends an open event and
 * starts an activity. push() builds the shared payload, and awaitNotification finds the posted
 * notification by the trid saved in its content intent, so tests assert on the real Notification.
 * Further tests cover the app rendering pushes itself through a listener, pushes the app hands in,
 * channels and groups, the setXiaomiPushToken path and the periodic push amplification worker
 * scheduled with WorkManager.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.APP_ID;
import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.count;
import static in.netcore.smartechfcm.TestSupport.launch;
import static in.netcore.smartechfcm.TestSupport.newApp;
import static in.netcore.smartechfcm.TestSupport.png;
import static in.netcore.smartechfcm.TestSupport.receivePush;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.settle;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import in.netcore.smartechfcm.pushamp.PushAmplifier;
import in.netcore.smartechfcm.notification.SMTNotificationListener;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.pushnotification.channel.SMTNotificationChannel;
import in.netcore.smartechfcm.worker.SlavePushAmpWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes: received, stored, shown, delivered, tapped; the inbox, channels, Xiaomi and push amplification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric shadow of the system NotificationManager, used to list and count posted
     * notifications.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The tests expect pnMeta to come back as the payload of the delivery event and deeplink to be
     * the link opened on tap; the returned object stays mutable so tests can add an image, buttons
     * or a channel with put.
     */
    private static JSONObject push(String trid) throws Exception {
        return new JSONObject().put("trid", trid).put("title", "Sale").put("message", "Shoes at half price")
                .put("deeplink", "https://shop.example/shoes").put("pnMeta", new JSONObject().put("campaign", "c1"))
                .put("customPayload", new JSONObject().put("coupon", "HALF"));
    }

    /** The shown notification of the push with this trid, waited for. */
    private static Notification awaitNotification(String trid) throws Exception {
        // A one-element array lets the lambda record the match, since a captured local must be
        // effectively final.
        Notification[] shown = new Notification[1];
        await(() -> {
            for (Notification notification : notifications().getAllNotifications()) {
                // Notifications are matched by the trid extra of the intent saved in their content
                // PendingIntent; if several match, the last one in the list wins.
                if (trid.equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("trid"))) {
                    shown[0] = notification;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void pushIsStoredShownAndDelivered() throws Exception {
        Smartech smartech = startSdk();
        // The token is set before launch so the delivery event can carry it.
        smartech.setDevicePushToken("fcm-token");
        launch();
        // The rich push below names this file as its image, and its notification is expected in
        // big picture style.
        backend().putFile("shoes.png", png(400, 300));

        receivePush(push("t-1"), "campaign", "Winter sale, 50% off");
        Notification plain = awaitNotification("t-1");
        assertEquals("Sale", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Shoes at half price", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The delivery event copies trid, sends the pnMeta object as payload and carries the
        // current token.
        JSONObject delivered = received("pn_deliver", 1);
        assertEquals("t-1", delivered.getString("trid"));
        assertEquals("c1", delivered.getJSONObject("payload").getString("campaign"));
        assertEquals("fcm-token", delivered.getString("token"));

        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("actionName", "Buy").put("actionDeeplink", "https://shop.example/buy"))
                .put(new JSONObject().put("actionName", "Later").put("actionDeeplink", ""));
        // Two action buttons, one with an empty deeplink, both become notification actions, and
        // the image changes the template to BigPictureStyle.
        receivePush(push("t-2").put("image", "https://cdn.sdk-backend.example/shoes.png").put("actionButton", buttons));
        Notification rich = awaitNotification("t-2");
        assertEquals(Notification.BigPictureStyle.class.getName(), rich.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, rich.actions.length);
        assertEquals("Buy", rich.actions[0].title.toString());
        assertEquals("t-2", received("pn_deliver", 2).getString("trid"));
        // Both pushes are kept in the inbox, so asking for up to 10 returns 2.
        assertEquals(2, smartech.getNotifications(10).length());
    }

    @Test
    public void tapOpensTheDeeplinkTracksTheOpenAndMarksItRead() throws Exception {
        Smartech smartech = startSdk();
        launch();
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("actionName", "Later").put("actionDeeplink", ""));
        receivePush(push("t-1").put("actionButton", buttons));
        Notification notification = awaitNotification("t-1");
        // Before the tap the push counts as unread.
        assertEquals(1, smartech.getUnreadNotificationsCount(app()));

        // Sending the content intent acts as a tap: one pn_open with the deeplink as apnClickLink,
        // an ACTION_VIEW activity for the deeplink and an unread count of 0.
        notification.contentIntent.send();
        JSONObject opened = received("pn_open", 1);
        assertEquals("t-1", opened.getString("trid"));
        assertEquals("https://shop.example/shoes", opened.getString("apnClickLink"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/shoes", started.getDataString());
        assertEquals(0, smartech.getUnreadNotificationsCount(app()));

        // An action without a deeplink opens the app and takes the notification away.
        notification.actions[0].actionIntent.send();
        // The action cancels the posted notification and starts the host activity, and the later
        // count shows it sent no second open.
        await(() -> notifications().size() == 0);
        Intent launcher = shadowOf(app()).getNextStartedActivity();
        assertEquals(TestSupport.HostActivity.class.getName(), launcher.getComponent().getClassName());
        settle();
        assertEquals(1, count("pn_open"));
    }

    @Test
    public void listenerModeHandsThePushToTheAppWhichRendersIt() throws Exception {
        // newApp builds an app with SMT_IS_NOTIFICATION_LISTENER_ENABLED on, so received pushes go
        // to the listener instead of being posted.
        Application app = newApp(APP_ID, "SMT_IS_NOTIFICATION_LISTENER_ENABLED", "true");
        Smartech smartech = Smartech.getInstance(new WeakReference<>(app));
        smartech.initializeSdk(app);
        // Synchronized because the listener is called asynchronously, as the await below shows.
        List<JSONObject> handed = Collections.synchronizedList(new ArrayList<>());
        smartech.setSMTNotificationListener(new SMTNotificationListener() {
            @Override
            public void getSmartechNotifications(JSONObject payload, int isAmplified) {
                handed.add(payload);
            }
        });

        receivePush(push("t-1"));
        // Delivery is still reported in listener mode, yet nothing is posted until the app passes
        // the payload it got to renderNotification.
        assertEquals("t-1", received("pn_deliver", 1).getString("trid"));
        await(() -> handed.size() == 1);
        assertEquals(0, notifications().size());

        smartech.renderNotification(app, handed.get(0));
        assertEquals("Sale", awaitNotification("t-1").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushesThatAreNotShown() throws Exception {
        Smartech smartech = startSdk();
        // Only this first push is shown: the repeated trid t-1, the push without trid, the body
        // that is not JSON and the push after opting out are all dropped, leaving one
        // notification, one inbox entry and one delivery.
        receivePush(push("t-1"));
        awaitNotification("t-1");
        receivePush(push("t-1"));
        receivePush(new JSONObject().put("title", "No trid"));
        receivePush("not json");
        smartech.optOut(true);
        receivePush(push("t-2"));
        // settle lets the dropped pushes finish before counting, since none of them can be
        // awaited.
        settle();
        assertEquals(1, notifications().size());
        assertEquals(1, smartech.getNotifications(10).length());
        assertEquals(1, count("pn_deliver"));
    }

    @Test
    public void pushesHandedInByTheApp() throws Exception {
        Smartech smartech = startSdk();
        // The message holds the push under data; a data object without push fields is not treated
        // as the SDK's.
        JSONObject message = new JSONObject().put("data", push("t-1")).put("title", "Big sale");
        assertTrue(smartech.isNotificationFromNetcore(message));
        assertFalse(smartech.isNotificationFromNetcore(new JSONObject().put("data", new JSONObject())));

        // handlePushNotification takes the whole message as a string and returns true when it
        // handled it.
        assertTrue(smartech.handlePushNotification(message.toString()));
        awaitNotification("t-1");
        // getNotificationControl posts the push in data, while deliverNotificationEvent only
        // reports delivery, so t-3 is stored and delivered but never posted: two notifications,
        // three unread.
        smartech.getNotificationControl(app(), new JSONObject().put("data", push("t-2")), 0);
        awaitNotification("t-2");
        smartech.deliverNotificationEvent(app(), new JSONObject().put("data", push("t-3")), 0);
        assertEquals("t-3", received("pn_deliver", 3).getString("trid"));
        settle();
        assertEquals(2, notifications().size());

        assertEquals(3, smartech.getUnreadNotificationsCount(app()));

        // Opens can be reported from a whole message or, in the longer form, with trid, link and
        // custom payload passed apart; both send pn_open.
        smartech.openNotificationEvent(app(), new JSONObject().put("data", push("t-3")));
        assertEquals("t-3", received("pn_open", 1).getString("trid"));
        smartech.openNotificationEvent(app(), new JSONObject().put("k", 1), "t-2", "https://shop.example/2", "{}");
        assertEquals("t-2", received("pn_open", 2).getString("trid"));

        // After t-3 and t-2 are opened one of the three stays unread; with 0 as the second
        // argument the count is 0.
        assertEquals(1, smartech.getUnreadNotificationsCount(app(), 10));
        assertEquals(0, smartech.getUnreadNotificationsCount(app(), 0));
        // Deleting t-1 by trid leaves two entries in the inbox.
        smartech.deleteNotification(app(), Collections.singletonList("t-1"));
        assertEquals(2, smartech.getNotifications(10).length());
    }

    @Test
    public void channelsAndGroups() throws Exception {
        Smartech smartech = startSdk();
        // The group is created before the channel that names it.
        smartech.createNotificationChannelGroup("offers", "Offers");
        smartech.createNotificationChannel(new SMTNotificationChannel.Builder("sales", "Sales", NotificationManager.IMPORTANCE_HIGH)
                .setChannelGroupId("offers").build());
        assertEquals("offers", smartech.getAllNotificationChannelGroups(app()).get(0).getId());
        assertEquals("offers", smartech.getAllNotificationChannels(app()).get(0).getGroup());

        // aChannelId in the push picks the channel of the posted notification.
        receivePush(push("t-1").put("aChannelId", "sales"));
        assertEquals("sales", awaitNotification("t-1").getChannelId());

        // The channel is deleted before its group; afterwards neither the group list nor the
        // NotificationManager knows the channel.
        smartech.deleteNotificationChannel("sales");
        smartech.deleteNotificationChannelGroup("offers");
        assertTrue(smartech.getAllNotificationChannelGroups(app()).isEmpty());
        assertNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("sales"));
    }

    @Test
    public void xiaomiPushes() throws Exception {
        Smartech smartech = startSdk();
        // Setting this token registers it at once with gwSource 10, and the same gwSource and
        // token then travel on the delivery and open events of pushes handled through this path.
        smartech.setXiaomiPushToken(app(), "mi-token");
        JSONObject register = received("pn_register", 1);
        assertEquals(10, register.getInt("gwSource"));
        assertEquals("mi-token", register.getString("token"));
        assertEquals("mi-token", smartech.getXiaomiPushToken(app()));

        assertTrue(smartech.handleXiaomiNotification(app(), new JSONObject().put("data", push("x-1")).toString()));
        awaitNotification("x-1");
        JSONObject delivered = received("pn_deliver", 1);
        assertEquals(10, delivered.getInt("gwSource"));
        assertEquals("mi-token", delivered.getString("token"));

        // deliverXiaomiNotificationEvent only reports delivery; the open for the same push then
        // carries gwSource 10 as well.
        smartech.deliverXiaomiNotificationEvent(app(), new JSONObject().put("data", push("x-2")));
        assertEquals("x-2", received("pn_deliver", 2).getString("trid"));
        smartech.openXiaomiNotificationEvent(app(), new JSONObject().put("data", push("x-2")));
        JSONObject opened = received("pn_open", 1);
        assertEquals("x-2", opened.getString("trid"));
        assertEquals(10, opened.getInt("gwSource"));
    }

    @Test
    public void pushAmplificationShowsPushesQueuedSinceTheLastFetch() throws Exception {
        startSdk();
        NetcorePrefs prefs = NetcorePrefs.getInstance(app());
        // The last fetch time is one hour ago in seconds; one push is queued a minute before it
        // and one a minute after, so only a-1 is newer than the last fetch and should be shown.
        long lts = System.currentTimeMillis() / 1000 - 3600;
        prefs.setPaLts(lts);
        backend().queuePush(prefs.getPushId(), lts - 60, push("old"));
        backend().queuePush(prefs.getPushId(), lts + 60, push("a-1"));
        // The backend answers push amplification with 1 and 30; 30 is checked later as the stored
        // frequency.
        backend().setPushAmp(1, 30);

        // A failed fetch keeps the schedule and the last fetch time.
        backend().setStatus("getnotifications", 500);
        // runWorker runs SlavePushAmpWorker once; the await waits for its single fetch and settle
        // for the error handling.
        TestSupport.runWorker(SlavePushAmpWorker.class);
        await(() -> count("getnotifications") == 1);
        settle();
        // After the 500 the periodic PERIODIC_PUSHAMP work must still be enqueued and the last
        // fetch time unchanged.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app())
                .getWorkInfosForUniqueWork("PERIODIC_PUSHAMP").get().get(0).getState());
        assertEquals(lts, prefs.getPaLts());

        backend().setStatus("getnotifications", 200);
        // With 200 the fetch shows a-1, reports it with isAmplified 1 and stores the frequency 30,
        // while the old push stays hidden, leaving one notification.
        TestSupport.runWorker(SlavePushAmpWorker.class);
        awaitNotification("a-1");
        JSONObject delivered = received("pn_deliver", 1);
        assertEquals("a-1", delivered.getString("trid"));
        assertEquals(1, delivered.getInt("isAmplified"));
        assertEquals(30, prefs.getPaFrequency());
        settle();
        assertEquals(1, notifications().size());

        // amplifyNotifications parses the settings text directly: unreadable text leaves
        // amplification off, and pa_enable 1 turns it on.
        assertFalse(PushAmplifier.amplifyNotifications(app(), "not json").pushAmpEnabled);
        assertTrue(PushAmplifier.amplifyNotifications(app(), "{\"pa_enable\":1}").pushAmpEnabled);
    }
}
