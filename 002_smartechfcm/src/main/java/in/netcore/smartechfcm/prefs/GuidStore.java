/*
 * Holds the GUID in its own preferences file, "smt_guid_preferences", kept apart from
 * NetcorePrefs. Access goes through a lazily created singleton bound to the application context.
 * getGuid returns null until setGuid has stored a value.
 */
package in.netcore.smartechfcm.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class GuidStore {
    private static GuidStore instance;
    private SharedPreferences preferences;

    private GuidStore(Context context) {
        this.preferences = context.getSharedPreferences("smt_guid_preferences", Context.MODE_PRIVATE);
    }

    public static GuidStore getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context, not the caller's, means the singleton never holds
            // on to an activity.
            instance = new GuidStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getGuid() {
        return this.preferences.getString("smt_guid", null);
    }

    public void setGuid(String guid) {
        // apply() updates memory at once and writes to disk in the background.
        this.preferences.edit().putString("smt_guid", guid).apply();
    }

}
