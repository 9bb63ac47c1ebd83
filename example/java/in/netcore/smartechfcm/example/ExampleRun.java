/*
 * Drives one scripted session end to end under Robolectric. The script covers the FCM token, the
 * launch, sign-in, a cart event, a profile, a data push that is shown and tapped, and a
 * recommendation request. The library works off the main thread, and the main looper here only
 * runs queued work when idled. So each step is followed by waitFor or a polling loop that idles
 * the looper until BackendStub has the expected requests or a time limit passes. At the end it
 * prints a summary of each received body, the shown notifications, the started activity and the
 * recommendations; it asserts nothing.
 */
package in.netcore.smartechfcm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import backend.BackendStub;

import com.google.firebase.messaging.RemoteMessage;

import in.netcore.smartechfcm.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example shop under Robolectric against the backend stand-in, playing its user and FCM,
 * and prints what the stand-in received and what was shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Polls until path has at least count requests or 60 s have passed, idling the main looper
     * every 50 ms. On timeout it returns without error, so later steps simply see whatever
     * arrived. The final idle runs work queued by the last request.
     */
    private static void waitFor(BackendStub backend, String path, int count) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (backend.received(path).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start();
        backend.setPanel(1, 1);
        backend.putProducts("best_seller", new JSONArray().put("Red shoes").put("Blue cap").put("Green bag").put("Socks"));
        Application app = RuntimeEnvironment.getApplication();

        // FCM hands the app its token, then the user opens the shop.
        Robolectric.setupService(FirebaseMessagingService.class).onNewToken("example-fcm-token");
        // The token alone registers once; opening MainActivity registers a second time, so the
        // awaited count rises from 1 to 2.
        waitFor(backend, "pn_register", 1);
        MainActivity shop = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(backend, "pn_register", 2);
        waitFor(backend, "app_activity", 2);

        shop.signIn("ada@example.com");
        shop.addToCart("Red shoes", 2);
        shop.saveProfile("Ada", "Pune");
        // The sign-in and cart requests are not awaited on their own; the later waits give them
        // time to arrive before the summary reads them.
        waitFor(backend, "profilePush", 1);

        // A push arrives and the user taps it.
        JSONObject push = new JSONObject().put("trid", "example-1").put("title", "Red shoes are back")
                .put("message", "Only 3 left").put("deeplink", "https://shop.example/red-shoes");
        Bundle data = new Bundle();
        // The push JSON travels as one string under the "data" key of the message bundle.
        data.putString("data", push.toString());
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 200 rounds of 50 ms, about 10 s, waiting for the notification to be posted.
        for (int i = 0; i < 200 && shadowOf(manager).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Sending the contentIntent plays the user's tap, which the next line waits to see as
            // a pn_open request.
            notification.contentIntent.send();
        }
        waitFor(backend, "pn_open", 1);

        List<String> recommended = new ArrayList<>();
        shop.showBestSellers(response -> recommended.add(response.getResponseData()));
        waitFor(backend, "recommendations", 1);
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper until the listener has
        // added a response.
        for (int i = 0; i < 100 && recommended.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // putOpt skips keys that a body lacks, so each printed summary shows only the listed
        // fields that request actually carried.
        String[] shownKeys = {"eventid", "eventname", "token", "identity", "trid", "payload", "profileDetails", "rec_type"};
        // Bodies are printed grouped by path in this fixed order, not in arrival order.
        for (String path : new String[]{"pn_register", "app_activity", "pn_login", "app_activity_ngn", "profilePush",
                "pn_deliver", "pn_open", "recommendations"}) {
            for (String body : backend.received(path)) {
                JSONObject event = new JSONObject(body);
                JSONObject summary = new JSONObject();
                for (String key : shownKeys) {
                    summary.putOpt(key, event.opt(key));
                }
                System.out.println("stand-in received " + path + " " + summary);
            }
        }
        System.out.println("shown: " + shown);
        // Reports the activity that the tapped notification started, or null if none was started.
        System.out.println("opened: " + shadowOf(app).getNextStartedActivity());
        System.out.println("recommended: " + recommended);
    }
}
