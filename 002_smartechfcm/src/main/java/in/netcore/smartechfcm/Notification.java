/*
 * Saves the activity class, its package and an icon resource id in SharedPreferences, and passes
 * incoming data strings to one registered Push listener. The methods are synchronized on the
 * class, so setting a listener and sending data never run at the same time.
 */
package in.netcore.smartechfcm;

import android.content.Context;
import android.content.SharedPreferences;

public class Notification {

    protected static final String NOTIF_BUNDLE_DATA = "com.netcore.notification.intent.data";
    protected static final String DELIVERED_ACTION = "com.netcore.notification.delivered";
    protected static final String OPENED_ACTION =  "com.netcore.notification.opened";
    protected static final String REPLY_ACTION = "com.netcore.notification.replied";
    private static Push netcorePush = null;

    public static synchronized void setNotification(Context context, Class<?> activityClass, int resID) {
        SharedPreferences settings = context.getSharedPreferences(Prefs.PREFS_FILE, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(Prefs.PREFS_REG_PACKAGE, activityClass.getPackage().getName());
        editor.putString(Prefs.PREFS_REG_CLASS, activityClass.getName());
        editor.putInt(Prefs.PREFS_ICON_ID, resID);

        // apply writes asynchronously, unlike the commit used in Identity.
        editor.apply();
    }

    /**
     * Sets the Push listener that sendData hands incoming data to.
     */
    public static synchronized void setPush(Push push) {
        netcorePush = push;
    }

    /**
     * The data is dropped when no listener is set; calling setPush with null stops delivery.
     */
    static synchronized void sendData(String data) {
        if (netcorePush != null) {
              netcorePush.onDataReceived(data);
        }
    }
}
