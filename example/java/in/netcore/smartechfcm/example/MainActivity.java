/*
 * Every button method fetches the library through smartech() with the application context rather
 * than the Activity, then makes one library call. ExampleRun calls these methods directly in place
 * of taps.
 */
package in.netcore.smartechfcm.example;

import android.app.Activity;

import in.netcore.smartechfcm.Smartech;
import in.netcore.smartechfcm.boxx.model.SMTBoxxRequest;
import in.netcore.smartechfcm.boxx.model.SMTBoxxRequestQuery;
import in.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The example shop's one screen; each method is what one of its buttons does.
 */
public class MainActivity extends Activity {

    private Smartech smartech() {
        return Smartech.getInstance(new WeakReference<>(getApplicationContext()));
    }

    public void signIn(String email) {
        smartech().login(email);
    }

    public void addToCart(String product, int quantity) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("product", product);
        payload.put("qty", quantity);
        // The event payload is a product name and an integer quantity, passed to trackEvent as
        // built.
        smartech().trackEvent("add_to_cart", payload);
    }

    public void saveProfile(String name, String city) {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("name", name);
        profile.put("city", city);
        smartech().updateUserProfile(profile);
    }

    public void showBestSellers(SMTBoxxResponseListener listener) {
        SMTBoxxRequestQuery.Builder query = new SMTBoxxRequestQuery.Builder();
        // Asks for three best sellers. The request carries only this query, and the Activity and
        // the listener go along as separate arguments.
        query.setNum(3);
        SMTBoxxRequest request = new SMTBoxxRequest();
        request.setQuery(query.build());
        smartech().getBoxxBestSellerReco(this, request, listener);
    }
}
