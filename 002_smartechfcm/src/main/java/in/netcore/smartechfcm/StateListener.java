/*
 * Handles taps on rendered notifications delivered as broadcasts. It reads the click details from
 * the intent extras, records the open through Smartech2.handleNotificationClick, and then opens
 * the deep link or the app's launcher activity. When an action value is present, it also cancels
 * the notification whose id came in the extras.
 */
package in.netcore.smartechfcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StateListener extends BroadcastReceiver {
    public StateListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = NetcorePrefs.getInstance(context).getRegisteredAppPkg();
        String cls = NetcorePrefs.getInstance(context).getRegisteredAppClass();
        // Both values are written by Smartech2.sendDeviceInfo on the first foreground resume.
        // Until then, clicks are ignored entirely: no tracking and no launch.
        if (pkg.equalsIgnoreCase("") || cls.equalsIgnoreCase("")) {
            return;
        }
        Bundle bundleIntent = intent.getExtras();
        String deeplink = "";
        String trid = "";
        String customPayload = "";
        String action = "";
        int pushid = 0;
        String pnMetaString = "";

        if (bundleIntent != null) {
            deeplink = bundleIntent.getString("deeplink", "");
            trid = bundleIntent.getString("trid", "");
            customPayload = bundleIntent.getString("customPayload", "");
            if (bundleIntent.containsKey("action")) {
                action = bundleIntent.getString("action", "");
            }
            if (bundleIntent.containsKey("pushid")) {
                pushid = bundleIntent.getInt("pushid");
            }
            if (bundleIntent.containsKey("pnMeta")) {
                pnMetaString = bundleIntent.getString("pnMeta", "");
            }
        }

        try {
            // A missing or empty pnMeta becomes an empty object, so handleNotificationClick always
            // receives a non-null JSONObject from here.
            JSONObject pnMeta = pnMetaString != null && !pnMetaString.isEmpty() ?
                    new JSONObject(pnMetaString) : new JSONObject();
            // The open is recorded before the target is launched.
            Smartech2.handleNotificationClick(context, pnMeta, trid, deeplink, customPayload);
            launchTarget(context, pkg, cls, deeplink, customPayload);

            // A non-blank action cancels the notification with id pushid. Without a "pushid" extra
            // this is id 0.
            if (!action.trim().isEmpty()) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(pushid);
            }

        } catch (JSONException e) {
            NCLogger.e(StateListener.class.getSimpleName(), Utils.getStackTrace(e));
        }
    }

    void launchTarget(Context context, String pkg, String cls, String deeplink, String customPayload) {
        try {
            // A blank deep link goes straight to the launcher activity. If no activity can handle
            // the link, startActivity throws, and the catch falls back to the launcher too.
            if (!deeplink.trim().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
                intent = addBundle(context, intent, customPayload, deeplink);
                context.startActivity(intent);

            } else {
                launchDefaultActivity(context, pkg, cls, deeplink, customPayload);
            }
        } catch (Exception e) {
            launchDefaultActivity(context, pkg, cls, deeplink, customPayload);
        }
    }

    /**
     * Copies customPayload and deeplink into the intent extras. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from a receiver context rather than an activity. A null
     * intent is returned unchanged.
     */
    Intent addBundle(Context context, Intent intent, String customPayload, String deeplink) {
        try {
            Bundle newIntentBundle = new Bundle();
            newIntentBundle.putString("customPayload", customPayload);
            newIntentBundle.putString("deeplink", deeplink);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(newIntentBundle);
            }
        } catch (Exception e) {
            NCLogger.e(StateListener.class.getSimpleName(), Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(StateListener.class.getSimpleName(),
                    "addBundle", Utils.getStackTrace(e)));
        }
        return intent;
    }

    void launchDefaultActivity(Context context, String pkg, String cls, String deeplink, String customPayload) {
        try {
            // Opens the app's own launcher activity with the same extras. Failures are logged and
            // dispatched under the name "processDefaultIntent".
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent = addBundle(context, launchIntent, customPayload, deeplink);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            NCLogger.e(StateListener.class.getSimpleName(), Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(StateListener.class.getSimpleName(),
                    "processDefaultIntent", Utils.getStackTrace(e)));
        }
    }
}
