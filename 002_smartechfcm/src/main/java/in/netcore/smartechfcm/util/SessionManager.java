/*
 * Tracks app sessions with a session id built from the start time and a last-active timestamp kept
 * in preferences. updateSession with false records the current time as last active. With true it
 * starts a new session only when that record is more than thirty minutes old.
 */
package in.netcore.smartechfcm.util;

import android.content.Context;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.prefs.NetcorePrefs;

public class SessionManager {
    
    /**
     * The new session id is the current millisecond time. Campaign values and stored in-app
     * messages are cleared unless the app-launch-on-open flag is set. That flag is always cleared
     * afterwards, so it protects only one reset.
     */
    public static void resetSession(Context context) {
        NetcorePrefs instance = NetcorePrefs.getInstance(context);
        instance.setSessionId(String.valueOf(Utils.currentTimeMillis()));
        EventManager.getInstance(context).refresh(context);

        if (!instance.getAppLaunchOnOpen()) {
            instance.setSmtCg("");
            instance.setSmtMid("");
            instance.setSmtCgRandom("");
            instance.setSmtCgRule("");
            DatabaseManager.getInstance(context).clearInAppMessages();
        }

        instance.setAppLaunchOnOpen(false);
    }

    
    public static void updateSession(Context context, boolean appState) {
        if (appState) {
            if (isSessionExpired(context)) {
                resetSession(context);
            }
        } else {
            NetcorePrefs.getInstance(context).setLastAppActiveTimeStamp(Utils.currentTimeMillis());
        }
    }

    // A session expires after 30 minutes of inactivity
    public static boolean isSessionExpired(Context context) {
        long lastActiveTime = NetcorePrefs.getInstance(context).getLastAppActiveTimeStamp();
        long timeoutInterval = Utils.minutesToMillis("30");

        // The comparison is strict: with last active at 0 and now at 1,800,001 ms the result is
        // true, but at exactly 1,800,000 ms the session is not yet expired.
        return (Utils.currentTimeMillis() - lastActiveTime) > timeoutInterval;
    }
}
