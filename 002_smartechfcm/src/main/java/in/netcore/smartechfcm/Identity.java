/*
 * Keeps one instance per process holding the current user identity in memory and a push id that is
 * a random UUID saved in SharedPreferences under PREFS_FILE. getPushId loads the saved id once,
 * creating and saving one if none exists, then serves it from memory; getNewPushId always replaces
 * it with a fresh UUID and saves that.
 */
package in.netcore.smartechfcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Identity {

    private static final Identity INSTANCE = new Identity();
    private static final String ANONYMOUS = "";
    private Identity() {}

    public static Identity getInstance() {
        return INSTANCE;
    }

    /**
     * The empty string means anonymous; login sets the identity only in memory, so it starts empty
     * again in a new process.
     */
    private String mIdentity = ANONYMOUS;//Current user
    private String mPushId = null;

    public void login(Context context, String identity) {
        mIdentity = identity;
    }

    public void logout(Context context) {
    }

    public String getPushId(Context context) {
        return createPushId(context);
    }

    public String getNewPushId(Context context) {
        return createNewPushId(context);
    }

    public String getIdentity() {
        return mIdentity;
    }

    /**
     * Compares with the empty string; a null argument throws NullPointerException.
     */
    public static Boolean isAnonymous(String identity) {
        return identity.equals(ANONYMOUS);
    }

    private String createPushId(Context context)
    {
        if (mPushId == null) {
            // Restore preferences
            SharedPreferences settings = context.getSharedPreferences(Prefs.PREFS_FILE, 0);
            mPushId = settings.getString(Prefs.PREFS_PUSH_ID, null);
            if (mPushId == null) {
                mPushId = generatePushId();
                // Save the pushId
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(Prefs.PREFS_PUSH_ID, mPushId);
                // commit writes synchronously, so the id is stored before it is returned.
                editor.commit();
            }
        }
        return mPushId;
    }

    private String createNewPushId(Context context)
    {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(Prefs.PREFS_FILE, 0);
        mPushId = settings.getString(Prefs.PREFS_PUSH_ID, null);
        mPushId = generatePushId();
        // Save the pushId
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Prefs.PREFS_PUSH_ID, mPushId);
        editor.commit();

        return mPushId;
    }

    private String generatePushId() {
        return UUID.randomUUID().toString();
    }



}
