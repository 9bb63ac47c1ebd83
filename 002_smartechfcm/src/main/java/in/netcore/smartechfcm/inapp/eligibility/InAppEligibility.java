/*
 * Turns tracked events into shown in-app messages. checkEligibility looks up a matching rule for
 * the current Activity and posts showPopup to the main thread, which builds a WebView-backed
 * PopupWindow after dismissing any earlier one. The single instance holds at most one popupWindow.
 * It is cleared by the Activity pause callback, by the page's close action, or before a new popup
 * is shown. Each popup gets its own InAppBridge, which tracks clicks and closes and then hands
 * either custom data to the app's listener or the link to an ACTION_VIEW intent.
 */
package in.netcore.smartechfcm.inapp.eligibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import in.netcore.smartechfcm.Smartech2;
import in.netcore.smartechfcm.inapp.InAppUtils;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.inapp.InAppCustomHTMLListener;
import in.netcore.smartechfcm.inapp.InAppHelper;
import in.netcore.smartechfcm.inapp.util.AttributionJsonHelper;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.prefs.NetcorePrefs;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checks each tracked event against the synced in-app rules and shows the first match as a WebView
 * popup on the current Activity. The page talks back through the "jse" JavaScript interface.
 */
public class InAppEligibility {
    private static final String TAG = InAppEligibility.class.getSimpleName();
    private static InAppEligibility instance;
    /**
     * Popup creation and the bridge's dismiss are posted here, so they run on the main thread
     * whatever thread asked for them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The popup currently shown, or null; showPopup replaces it and dismiss sets it back to null.
     */
    private PopupWindow popupWindow;

    /**
     * The lock is on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized InAppEligibility getInstance() {
        if (instance == null) {
            instance = new InAppEligibility();
        }
        return instance;
    }

    /**
     * Whether the user's list and segment ids are needed, because a rule targets them.
     */
    public boolean isEligible(Context context) {
        return InAppHelper.hasAudienceRules(context);
    }

    /**
     * May run on any thread: the popup is posted to the main looper and never waited on.
     */
    public void checkEligibility(HashMap eventMap) {
        try {
            // Without a foreground Activity nothing can host a popup, so the event is dropped
            // before any rule lookup.
            final Activity activity = Smartech2.getCurrentActivity();
            if (activity == null) {
                return;
            }
            // The rule lookup runs on the calling thread; only the UI work is posted to the main
            // looper.
            final JSONObject rule = InAppHelper.findRule(activity.getApplicationContext(), eventMap);
            if (rule != null) {
                // The Activity may finish before this runnable runs, which is why showPopup checks
                // isFinishing first.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopup(activity, rule);
                    }
                });
            }
        } catch (Exception e) {
            // Failures are logged and never thrown back into the event-tracking caller.
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * The popup belongs to the paused Activity, so it goes.
     */
    public void onActivityPaused() {
        dismiss();
    }

    private void showPopup(Activity activity, JSONObject rule) {
        try {
            if (activity.isFinishing()) {
                return;
            }
            // Only one popup at a time: the earlier one is closed before the new WebView is built.
            dismiss();
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A background of 0 is fully transparent, so only what the page itself draws covers
            // the Activity.
            webView.setBackgroundColor(0);
            // The page reaches the bridge through the name "jse". The bridge is bound to this
            // Activity and this message id, so its click and close events are tracked against this
            // message.
            webView.addJavascriptInterface(new InAppBridge(activity, InAppHelper.getId(rule)), "jse");
            webView.loadUrl(InAppHelper.getUrl(rule));

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The popup's size is derived from the screen's pixel height and width together with
            // the position stored in the rule.
            popupWindow = InAppUtils.createPopup(InAppHelper.getPosition(rule), webView, dm.heightPixels, dm.widthPixels);
            // If building the popup throws, control jumps to the catch, so a popup that failed to
            // build is never tracked as shown.
            track(activity, 41, InAppHelper.getId(rule), null);
            // later custom events name the shown message, and no control group
            NetcorePrefs.getInstance(activity).setSmtCg("");
            NetcorePrefs.getInstance(activity).setSmtMid(InAppHelper.getId(rule));
            InAppUtils.applyDim(popupWindow, 0.5f);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Does nothing when no popup is shown. Setting the field to null makes later calls to
     * showPopup and onActivityPaused see that no popup is shown.
     */
    private void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    // Tracks an in-app event (41 shown, 42 clicked, 43 closed) of the message with the given id.
    private static void track(Context context, int eventId, String messageId, String clickLink) {
        // A failure while building or sending the event is logged and swallowed, so tracking can
        // never break the popup flow.
        try {
            JSONObject data = new JSONObject();
            data.put(Keys.midKey, messageId);
            // Only clicks carry a link; the shown and closed events pass null and leave the key
            // out.
            if (clickLink != null) {
                data.put(Keys.inAppClickLinkKey, clickLink);
            }
            Smartech2.logEvent(context.getApplicationContext(), eventId, data.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Called by the page's script, on a WebView thread.
     */
    public class InAppBridge {
        private final Activity activity;
        private final String messageId;

        InAppBridge(Activity activity, String messageId) {
            this.activity = activity;
            this.messageId = messageId;
        }

        /**
         * A click: tracked, then the page's custom data goes to the app's listener when both are
         * there, else the link is opened.
         */
        @JavascriptInterface
        public void intentAction(String url, String attr) {
            // The click is tracked before either action runs, so it is counted even if opening the
            // link fails afterwards.
            track(activity, 42, messageId, url);
            try {
                InAppCustomHTMLListener listener = Smartech2.getInAppListener().get();
                // The listener wins only when attr is valid JSON; otherwise a non-empty url is
                // opened, and with neither, the click is just tracked. The popup stays open in
                // every case.
                if (listener != null && Utils.isValidJson(attr)) {
                    listener.customHTMLCallback(AttributionJsonHelper.INSTANCE.jsonToMap(attr));
                } else if (Utils.isNotEmpty(url)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (Exception e) {
                NCLogger.e(TAG, Utils.getStackTrace(e));
            }
        }

        @JavascriptInterface
        public void closeAction(String attr) {
            // dismiss touches popupWindow, so it is posted to the main looper, while track runs at
            // once on the WebView thread. The close may therefore be logged before the popup is
            // actually gone.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            track(activity, 43, messageId, null);
        }
    }
}
