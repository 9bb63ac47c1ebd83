/*
 * Drives the SDK under Robolectric against the fake backend from TestSupport to check in-app
 * messages from start to finish. Each test puts rules on the backend and launches the host app so
 * the SDK stores them. Relaunches or tracked events then make the SDK show a popup, and the test
 * checks the page its WebView loaded through shadows. The rule and addToCart helpers build rule
 * JSON, shownPage reads the showing popup, and inAppEvents collects the in-app events that reached
 * the backend, so assertions look at observable output. Background work is waited for with await
 * when something should happen and settle when nothing should.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.APP_ID;
import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.launch;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.relaunch;
import static in.netcore.smartechfcm.TestSupport.settle;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import in.netcore.smartechfcm.util.SessionManager;
import in.netcore.smartechfcm.inapp.InAppCustomHTMLListener;
import in.netcore.smartechfcm.inapp.eligibility.InAppEligibility;
import in.netcore.smartechfcm.prefs.NetcorePrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** In-app messages: rules synced, matched on events, shown as a popup, clicks and closes tracked. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /**
     * Prefix of the page a shown popup loads; a rule whose whatTo url is "id=" + id is expected to
     * load this prefix plus the id, so rule "101" gives PAGE + "101".
     */
    private static final String PAGE = "https://pnrules.sdk-backend.example/inapp?id=";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A rule shown at the center on the trigger's event. */
    private static JSONObject rule(String id, JSONObject trigger) throws Exception {
        // Only id, trigger, whatTo and whereTo are set, so callers chain put to add dates,
        // audience, frequency or control group; JSONObject.put returns the same instance, which is
        // why rule(...).put(...) still yields the whole rule.
        return new JSONObject().put("id", id).put("trigger", trigger)
                .put("whatTo", new JSONObject().put("url", "id=" + id))
                .put("whereTo", new JSONObject().put("position", 3));
    }

    /** add_to_cart with category filtered by value. */
    private static JSONObject addToCart(String category) throws Exception {
        // The single filter targets the category key of the event payload that category(...)
        // builds, so a rule made with "boots" never matches a "shoes" event.
        JSONObject filter = new JSONObject().put("filter", "s^category").put("operator", "=").put("value", category);
        return new JSONObject().put("eventName", "add_to_cart").put("filterType", "all")
                .put("filters", new JSONArray().put(filter));
    }

    /**
     * Builds the trackEvent payload whose category entry the addToCart filters compare against.
     */
    private static HashMap<String, Object> category(String category) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("category", category);
        return payload;
    }

    /** The host app started for the first time, with these rules on the backend, once synced. */
    private static Smartech launchWithRules(JSONObject... rules) throws Exception {
        // The SDK is started before the rules go on the backend, and launch() then makes it fetch
        // them; the eventLimit of 50 is checked later as a setting that outlives a failed sync.
        Smartech smartech = startSdk();
        backend().putRules(APP_ID, new JSONObject().put("inAppRules", new JSONArray(rules))
                .put("smartechSettings", new JSONObject().put("eventLimit", 50)).toString());
        launch();
        // Waits until the stored rule list holds the inAppRules key, so no test tracks an event
        // before the synced rules are saved.
        await(() -> NetcorePrefs.getInstance(app()).getInAppRuleList().contains("inAppRules"));
        return smartech;
    }

    /** The page shown in a popup, or null. */
    private static String shownPage() {
        // Only the latest popup counts and only while it is still showing, so a dismissed popup
        // reads as null; its content view is cast to WebView because the in-app page is rendered
        // in one.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? shadowOf((WebView) popup.getContentView()).getLastLoadedUrl() : null;
    }

    private static String awaitShownPage() throws Exception {
        // Polls until a popup is showing, then reads its page once more for the caller.
        await(() -> shownPage() != null);
        return shownPage();
    }

    /**
     * The in-app events the backend received, as "event:mid" and the click link; a close (43)
     * carries neither.
     */
    private static List<String> inAppEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Bodies are read in the order the backend received them, so the list keeps send order,
        // which the frequency test compares exactly.
        for (String body : backend().received("app_activity")) {
            JSONObject event = new JSONObject(body);
            // Only event ids starting with 4 are kept, so launch and other app events are skipped;
            // optString gives empty text for a missing field, so a close becomes exactly "43:".
            if (event.getString("eventid").startsWith("4")) {
                events.add(event.getString("eventid") + ":" + event.optString("mid") + event.optString("inAppClickLink"));
            }
        }
        return events;
    }

    @Test
    public void launchRuleShowsAPopupWhosePageTalksBack() throws Exception {
        // The rule is matched on the relaunch that follows the sync; the activity controller is
        // kept so the test can pause it at the end.
        Smartech smartech = launchWithRules(rule("101", new JSONObject().put("eventId", 21)));
        ActivityController<TestSupport.HostActivity> activity = relaunch();
        assertEquals(PAGE + "101", awaitShownPage());
        await(() -> inAppEvents().contains("41:101"));

        WebView page = (WebView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Calling the bridge registered under the name jse directly has the same effect as the
        // page's script calling it.
        InAppEligibility.InAppBridge bridge = (InAppEligibility.InAppBridge) shadowOf(page).getJavascriptInterface("jse");
        // With an empty second argument the link is opened as an activity and a 42 event carrying
        // the link is sent, as the next checks show.
        bridge.intentAction("https://shop.example/sale", "");
        await(() -> inAppEvents().contains("42:101https://shop.example/sale"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("https://shop.example/sale", opened.getDataString());

        List<HashMap<String, Object>> customData = new ArrayList<>();
        InAppCustomHTMLListener listener = new InAppCustomHTMLListener() {
            @Override
            public void customHTMLCallback(HashMap<String, Object> payload) {
                customData.add(payload);
            }
        };
        smartech.setInAppCustomHTMLListener(listener);
        // Once a custom HTML listener is set, a non-empty JSON second argument reaches the
        // listener as a map and no activity is started, unlike the call above.
        bridge.intentAction("https://shop.example/sale", "{\"coupon\":\"HALF\"}");
        assertEquals("HALF", customData.get(0).get("coupon"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Closing dismisses the popup and sends an event carrying neither mid nor link.
        bridge.closeAction("");
        await(() -> shownPage() == null);
        await(() -> inAppEvents().contains("43:"));

        // A further relaunch shows the rule again; pausing the kept activity must then remove the
        // popup at once, since the check does not wait.
        relaunch();
        awaitShownPage();
        activity.pause();
        assertNull(shownPage());
    }

    @Test
    public void eventShowsTheFirstRuleItMeets() throws Exception {
        // Dates are written in UTC without a zone suffix, one day either side of now, so rule 2
        // has already ended and rule 3 has not yet begun when the event is tracked.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String yesterday = utc.format(new Date(System.currentTimeMillis() - 86400000L));
        String tomorrow = utc.format(new Date(System.currentTimeMillis() + 86400000L));
        // Only rule 6 should match a shoes event: 1 wants boots, 2 and 3 are outside their date
        // windows, 4 needs list L2 which the user never gets, 5 has controlGroup 100, and 6 is
        // inside its window and needs segment S1.
        Smartech smartech = launchWithRules(
                rule("1", addToCart("boots")),
                rule("2", addToCart("shoes")).put("toDate", yesterday),
                rule("3", addToCart("shoes")).put("fromDate", tomorrow),
                rule("4", addToCart("shoes")).put("whomTo", new JSONObject().put("listIds", new JSONArray().put("L2"))),
                rule("5", addToCart("shoes")).put("controlGroup", 100),
                rule("6", addToCart("shoes")).put("fromDate", yesterday).put("toDate", tomorrow)
                        .put("whomTo", new JSONObject().put("segIds", new JSONArray().put("S1"))));
        // The backend gives the user segment S1 and no lists; the relaunch fetches these
        // attributes and the await makes sure S1 is stored before the event is tracked.
        backend().putUserAttributes(NetcorePrefs.getInstance(app()).getPushId(), new JSONArray(), new JSONArray().put("S1"));
        relaunch();
        await(() -> NetcorePrefs.getInstance(app()).getInAppListSegment().contains("S1"));

        // The event name is in mixed case while the rules say add_to_cart, so the match must
        // ignore case for rule 6 to show.
        smartech.trackEvent("Add_To_Cart", category("shoes"));
        assertEquals(PAGE + "6", awaitShownPage());
    }

    @Test
    public void ruleIsShownAsOftenAsItsFrequencyPerSessionOrDay() throws Exception {
        // Rule 7 may show once per session and rule 8 once per day.
        Smartech smartech = launchWithRules(
                rule("7", addToCart("shoes")).put("frequency", 1).put("frequencyType", "session"),
                rule("8", addToCart("boots")).put("frequency", 1).put("frequencyType", "day"));
        for (String category : new String[]{"shoes", "boots"}) {
            smartech.trackEvent("add_to_cart", category(category));
            awaitShownPage();
            // Pausing drops the shown popup, so a blocked second attempt shows up as no popup at
            // all.
            InAppEligibility.getInstance().onActivityPaused();
            smartech.trackEvent("add_to_cart", category(category));
            // settle lets any background matching finish; a check for nothing shown cannot be
            // awaited.
            settle();
            assertNull(shownPage());
        }

        // A new session frees rule 7 but not rule 8, whose limit runs by day, so boots stays
        // hidden and shoes shows again.
        SessionManager.resetSession(app());
        smartech.trackEvent("add_to_cart", category("boots"));
        settle();
        assertNull(shownPage());
        smartech.trackEvent("add_to_cart", category("shoes"));
        assertEquals(PAGE + "7", awaitShownPage());
        // Three shown events are expected in order, 7 and 8 on their first shows and 7 again in
        // the new session; the blocked attempts send nothing.
        await(() -> inAppEvents().size() == 3);
        assertEquals(Arrays.asList("41:7", "41:8", "41:7"), inAppEvents());
    }

    @Test
    public void nextCustomEventNamesTheShownOrControlGroupMessage() throws Exception {
        // Rule 10 has controlGroup 100, so its event matches without a popup, and the next custom
        // event is expected to carry cg as 1 along with mid 10.
        Smartech smartech = launchWithRules(rule("9", addToCart("shoes")),
                rule("10", addToCart("boots")).put("controlGroup", 100));
        smartech.trackEvent("add_to_cart", category("shoes"));
        awaitShownPage();
        smartech.trackEvent("search", new HashMap<>());
        // The second app_activity_ngn body is the search; the first is the add_to_cart event
        // itself.
        JSONObject afterShown = received("app_activity_ngn", 2);
        assertEquals("9", afterShown.getString("mid"));
        assertFalse(afterShown.has("cg"));

        smartech.trackEvent("add_to_cart", category("boots"));
        smartech.trackEvent("search", new HashMap<>());
        // Bodies so far: add_to_cart shoes, search, add_to_cart boots, search; the fourth is
        // checked.
        JSONObject afterKept = received("app_activity_ngn", 4);
        assertEquals("1", afterKept.getString("cg"));
        assertEquals("10", afterKept.getString("mid"));

        // After a session reset the remembered message is gone, so the fifth event carries neither
        // cg nor mid.
        SessionManager.resetSession(app());
        smartech.trackEvent("search", new HashMap<>());
        JSONObject nextSession = received("app_activity_ngn", 5);
        assertFalse(nextSession.has("cg") || nextSession.has("mid"));
    }

    @Test
    public void failedSyncKeepsTheStoredRules() throws Exception {
        launchWithRules(rule("101", new JSONObject().put("eventId", 21)));
        String stored = NetcorePrefs.getInstance(app()).getInAppRuleList();
        // After reset the sync on relaunch is still requested, as the await counts, but brings no
        // rules; the stored list, the popup it drives and the event limit of 50 must all remain.
        backend().reset();
        relaunch();
        await(() -> backend().received("inappactivity/" + APP_ID + ".json").size() == 1);
        // settle gives the failed response time to be handled before the stored rules are
        // compared.
        settle();
        assertEquals(stored, NetcorePrefs.getInstance(app()).getInAppRuleList());
        assertEquals(PAGE + "101", awaitShownPage());
        assertFalse(NetcorePrefs.getInstance(app()).getInAppRuleList().isEmpty());
        assertEquals(50, NetcorePrefs.getInstance(app()).getSmtEventsLimit());
    }
}
