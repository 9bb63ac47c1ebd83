/*
 * Broadcast receiver for notification taps. It reads the transaction id, deeplink, custom payload,
 * action and push id from the intent extras and records the open through
 * NetcoreSDK.openNotificationEvent. It then starts either a VIEW intent for the deeplink or the
 * app's launch activity, both carrying the payload and deeplink as extras. It relies on setupSdk
 * having stored the package and entry class name and does nothing without them. When a non-blank
 * action was tapped, the notification with the given push id is cancelled afterwards.
 */
package in.netcore.smartechfcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import in.netcore.smartechfcm.util.SdkPreferences;

public class StateListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkgName = SdkPreferences.getInstance(context).getAppPackage();
        String entryActivityName = SdkPreferences.getInstance(context).getEntryClassName();

        // If the package name or entry class name is not available then return straight away
        if (pkgName.equalsIgnoreCase("") || entryActivityName.equalsIgnoreCase("")) {
            return;
        }
        // Each extra defaults to an empty string, so the later trim and isEmpty checks never see
        // null from a missing key.
        String deeplinkVal = "";
        String tranIdVal = "";
        String customPayload = "";
        String actionOpened = "";
        int pushId=0;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            deeplinkVal = extras.getString("deeplink", "");
            tranIdVal = extras.getString("trid", "");
            customPayload = extras.getString("customPayload", "");

            if(extras.containsKey("action")) {
                actionOpened = extras.getString("action", "");
            }

            // getInt is read only when the key exists; otherwise pushId stays 0.
            if(extras.containsKey("pushid")){
                pushId = extras.getInt("pushid");
            }
        }
        // The open is recorded before any activity starts, so the read status and deeplink are
        // stored even if launching fails.
        NetcoreSDK.openNotificationEvent(context, tranIdVal, deeplinkVal);
        openTargetActivity(context, pkgName, entryActivityName, deeplinkVal, customPayload);
        // Only taps carrying a non-blank action cancel the notification by pushId.
        if (!actionOpened.trim().isEmpty()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(pushId);
        }
    }

    /**
     * Open the Activity based on the deeplink value passed in the push payload.
     * In case the deeplink is not available then it will open the default activity.
     */
    void openTargetActivity(Context context, String pkgName, String entryActivityName, String deeplinkVal, String customPayload) {
        // A non-blank deeplink is opened with ACTION_VIEW. If no activity handles it,
        // startActivity throws and the catch falls back to the launch activity. A blank deeplink
        // goes straight to the launch activity.
        try {
                if (!deeplinkVal.trim().isEmpty()) {
                    Intent intent = new Intent();
                    ComponentName componentName = new ComponentName(pkgName, entryActivityName);
                    intent.setComponent(componentName);
                    Intent openURL = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deeplinkVal));
                    context.startActivity(addNotificationExtras(openURL, customPayload, deeplinkVal));
            } else {
                launchLauncherActivity(context, pkgName, entryActivityName, deeplinkVal, customPayload);
            }
        } catch (Exception e) {
            launchLauncherActivity(context, pkgName, entryActivityName, deeplinkVal, customPayload);
        }
    }

    /**
     * NEW_TASK is required to start an activity from a receiver's non-activity context, and
     * CLEAR_TOP brings an existing instance forward. A null intent is returned unchanged without
     * extras.
     */
    Intent addNotificationExtras(Intent intent, String customPayload, String deeplinkVal) {
        try {
            Bundle extras = new Bundle();
            extras.putString("customPayload", customPayload);
            extras.putString("deeplink", deeplinkVal);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(extras);
            }
        } catch (Exception e) {
            Log.e("StateListener", "Netcore Error: " + e.getMessage());
        }
        return intent;
    }

    /**
     * This method will open the default Activity associate with application.
     */
    void launchLauncherActivity(Context context, String pkgName, String entryActivityName, String deeplinkVal, String customPayload) {

        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(pkgName, entryActivityName);
            intent.setComponent(componentName);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent = addNotificationExtras(launchIntent, customPayload, deeplinkVal);
            context.startActivity(launchIntent);

        } catch (Exception e) {
            Log.e("StateListener", "Netcore Error: " + e.getMessage());
        }
    }
}
