/*
 * Tests the product recommendation calls, which the SDK only sends once the register answer has
 * switched them on. startWithBar sets that answer, registers a token so the answer is received,
 * and puts three products per recommendation type on the backend. Each getBoxx call should then
 * post to the recommendations endpoint and hand the answer to the shared listener, which stores it
 * for assertDelivered after checking it runs on the main thread.
 */
package in.netcore.smartechfcm;

import static in.netcore.smartechfcm.TestSupport.APP_ID;
import static in.netcore.smartechfcm.TestSupport.await;
import static in.netcore.smartechfcm.TestSupport.backend;
import static in.netcore.smartechfcm.TestSupport.count;
import static in.netcore.smartechfcm.TestSupport.received;
import static in.netcore.smartechfcm.TestSupport.settle;
import static in.netcore.smartechfcm.TestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import in.netcore.smartechfcm.boxx.model.SMTBoxxRequest;
import in.netcore.smartechfcm.boxx.model.SMTBoxxRequestQuery;
import in.netcore.smartechfcm.boxx.model.SMTBoxxResponse;
import in.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product recommendations, switched on by the panel's bar setting. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {
    /**
     * Filled by the listener and drained by assertDelivered one response per call, so it is empty
     * between calls; synchronized because callbacks and polling happen on different threads.
     */
    private final List<JSONObject> responses = Collections.synchronizedList(new ArrayList<>());
    private final SMTBoxxResponseListener listener = new SMTBoxxResponseListener() {
        @Override
        public void onResponse(SMTBoxxResponse response) {
            // Answers must reach the host app on the main looper; a failed assertion here is
            // thrown inside the callback.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            try {
                // A body that is not JSON is rethrown unchecked, since onResponse cannot throw
                // checked exceptions.
                responses.add(new JSONObject(response.getResponseData()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SMTBoxxRequest request(int num) {
        SMTBoxxRequestQuery.Builder query = new SMTBoxxRequestQuery.Builder();
        // num is how many products are asked for: 2 returns two of the three stored, and 51 is
        // over the limit of 50, so nothing is sent.
        query.setNum(num);
        SMTBoxxRequest request = new SMTBoxxRequest();
        request.setQuery(query.build());
        return request;
    }

    /** A started app whose register answered with the recommendations switch as given. */
    private static Smartech startWithBar(int bar) throws Exception {
        Smartech smartech = startSdk();
        // setPanel makes the next register answer carry the switch; only bar 1 turns
        // recommendations on in these tests.
        backend().setPanel(1, bar);
        smartech.setDevicePushToken("token");
        // Waiting for the register and settling makes sure the answer is stored before any
        // recommendation call.
        received("pn_register", 1);
        settle();
        for (String type : new String[]{"boxx", "best_seller", "new_products", "recently_viewed", "trending"}) {
            backend().putProducts(type, new JSONArray().put(type + "-1").put(type + "-2").put(type + "-3"));
        }
        return smartech;
    }

    /** The listener got, on the main thread, the first two products of this type. */
    private void assertDelivered(String type) throws Exception {
        await(() -> responses.size() == 1);
        // Removing the response keeps the list empty for the next call's size check.
        JSONObject response = responses.remove(0);
        assertEquals(type, response.getString("rec_type"));
        assertEquals(new JSONArray().put(type + "-1").put(type + "-2").toString(), response.getJSONArray("products").toString());
    }

    @Test
    public void eachCallDeliversTheProductsOfItsRequestType() throws Exception {
        Smartech smartech = startWithBar(1);
        smartech.getBoxxReco(context(), request(2), listener);
        assertDelivered("boxx");
        smartech.getBoxxBestSellerReco(context(), request(2), listener);
        assertDelivered("best_seller");
        smartech.getBoxxNewProductsReco(context(), request(2), listener);
        assertDelivered("new_products");
        smartech.getBoxxRecentlyViewedReco(context(), request(2), listener);
        assertDelivered("recently_viewed");
        smartech.getBoxxTrendingReco(context(), request(2), listener);
        assertDelivered("trending");
        // Every request carries the app id as smt_asset_id.
        assertEquals(APP_ID, new JSONObject(backend().received("recommendations").get(0)).getString("smt_asset_id"));
    }

    @Test
    public void nothingIsRequestedWhileTheSwitchIsOffOrForOver50() throws Exception {
        Smartech smartech = startWithBar(0);
        smartech.getBoxxReco(context(), request(2), listener);
        settle();
        assertEquals(0, count("recommendations"));

        // A second start with the switch on still sends nothing when 51 products are asked for,
        // and the listener is never called.
        startWithBar(1).getBoxxTrendingReco(context(), request(51), listener);
        settle();
        assertEquals(0, count("recommendations"));
        assertTrue(responses.isEmpty());
    }

    @Test
    public void trackedEventPingsTheCache() throws Exception {
        Smartech smartech = startWithBar(1);
        // Tracking any event also calls cache_transaction once, with the app id as smt_asset_id in
        // the body.
        smartech.trackEvent("view_item", new HashMap<>());
        await(() -> count("cache_transaction") == 1);
        assertTrue(backend().received("cache_transaction").get(0).contains("smt_asset_id=" + APP_ID));
    }
}
