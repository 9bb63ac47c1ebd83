/*
 * Checks carousel notifications end to end. carousel builds a push whose item images BackendStub
 * serves, and receivePush hands it to the library. awaitItem re-inflates the expanded view until
 * it shows the wanted item. click plays a tap by finding the PendingIntent the library registered
 * for CarouselEventReceiver under a given request code and sending it. The pn_deliver and pn_open
 * bodies read from BackendStub tie each tap to its push's trid.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.launch;
import static in.netcore.smartechfcm.TestSupport.png;
import static in.netcore.smartechfcm.TestSupport.receivePush;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.netcore.smartechfcm.carousel.CarouselEventReceiver;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Carousel pushes: images, texts, arrows, item taps, and the one-item fallback. */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    /**
     * CAROUSEL_ID is the notification id the carousel is looked up by; the other constants are the
     * request codes that click passes to getBroadcast.
     */
    private static final int CAROUSEL_ID = 4555;
    private static final int NEXT = 50;
    private static final int PREVIOUS = 49;
    private static final int ITEM = 51;
    private static final int SECOND_ITEM = 52;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A carousel push of the items named, each with an image unless its name starts with "no". */
    private static JSONObject carousel(String type, String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            JSONObject item = new JSONObject().put("imgTitle", name).put("imgMsg", "About " + name)
                    .put("imgDeeplink", "https://shop.example/" + name);
            // Names starting with "no" get no imgUrl and no served file, so "no-image" yields an
            // item with only a title, message and deeplink.
            if (!name.startsWith("no")) {
                // The 500x400 PNG is served under the same file name that the item's imgUrl ends
                // with.
                backend().putFile(name + ".png", png(500, 400));
                item.put("imgUrl", "https://cdn.sdk-backend.example/" + name + ".png");
            }
            items.put(item);
        }
        return new JSONObject().put("trid", "c-1").put("title", "New in").put("message", "Swipe through")
                .put("type", type).put("carousel", items);
    }

    /** The carousel's expanded view, once it shows the item with this title. */
    private static View awaitItem(String title) throws Exception {
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        View[] shown = new View[1];
        await(() -> {
            Notification notification = notifications().getNotification(CAROUSEL_ID);
            if (notification != null && notification.bigContentView != null) {
                // Applying the RemoteViews inflates the view the way the system would. A view
                // showing another title is dropped, and await polls again.
                View view = notification.bigContentView.apply(app(), null);
                if (title.equals(((TextView) view.findViewById(R.id.tvTitleText)).getText().toString())) {
                    shown[0] = view;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static void click(int action) throws Exception {
        // FLAG_NO_CREATE only returns an existing PendingIntent. An unregistered request code
        // therefore gives null, and send() throws, failing the test.
        PendingIntent.getBroadcast(app(), action, new Intent(app(), CarouselEventReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
    }

    @Test
    public void carouselShowsItsItemsAndOpensTheTappedOne() throws Exception {
        startSdk();
        launch();
        receivePush(carousel("landscape", "one", "two", "three"));
        View first = awaitItem("one");
        assertEquals("About one", ((TextView) first.findViewById(R.id.tvDescriptionText)).getText().toString());
        assertEquals("New in", ((TextView) first.findViewById(R.id.tvCarouselTitle)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.ivCarouselImage)).getDrawable()).getBitmap();
        // The bitmap must have been decoded from a file that still exists, so the image was saved
        // to disk before being shown.
        assertTrue(new File(shadowOf(image).getCreatedFromPath()).exists());
        assertEquals("c-1", received("pn_deliver", 1).getString("trid"));

        // NEXT moves from item one to item two, and ITEM then opens the item shown, so the opened
        // deeplink is the second item's.
        click(NEXT);
        awaitItem("two");
        click(ITEM);
        assertEquals("c-1", received("pn_open", 1).getString("trid"));
        // After the tap, the carousel notification is removed.
        await(() -> notifications().getNotification(CAROUSEL_ID) == null);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("https://shop.example/two", opened.getDataString());

        // A new push with trid c-2 starts again at item one. SECOND_ITEM opens the second item
        // without moving there first, and the second pn_open carries the new trid.
        receivePush(carousel("landscape", "one", "two", "three").put("trid", "c-2"));
        awaitItem("one");
        click(SECOND_ITEM);
        assertEquals("c-2", received("pn_open", 2).getString("trid"));
        await(() -> notifications().getNotification(CAROUSEL_ID) == null);
        assertEquals("https://shop.example/two", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void arrowsWrapAroundAtTheEnds() throws Exception {
        startSdk();
        // With an empty type, PREVIOUS on the first of three items goes to the last, and NEXT on
        // the last returns to the first.
        receivePush(carousel("", "one", "two", "three"));
        awaitItem("one");
        click(PREVIOUS);
        awaitItem("three");
        click(NEXT);
        awaitItem("one");
    }

    @Test
    public void itemWithoutImageIsShownWithoutOne() throws Exception {
        startSdk();
        receivePush(carousel("landscape", "one", "no-image"));
        awaitItem("one");
        click(NEXT);
        View second = awaitItem("no-image");
        // The item without an imgUrl still renders, just with no drawable on its image view.
        assertNull(((ImageView) second.findViewById(R.id.ivCarouselImage)).getDrawable());
    }

    @Test
    public void oneItemCarouselIsAPlainNotificationWithThatItemsDeeplink() throws Exception {
        startSdk();
        // A one-item carousel gets no expanded view; its tap intent carries that item's deeplink
        // as an extra.
        receivePush(carousel("landscape", "one"));
        await(() -> notifications().getAllNotifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertNull(notification.bigContentView);
        assertEquals("https://shop.example/one",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("deeplink"));
    }
}
