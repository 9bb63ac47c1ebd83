/*
 * Sets up the install's GUID and reports whether it already existed. initGuid reads the GUID from
 * GuidStore, creates and saves a random UUID when none is stored, records in NetcorePrefs whether
 * one was found, and copies it to the push id. reportGuid reads that flag, so it depends on
 * initGuid having run first. It logs event code 83 when a GUID existed and 20 otherwise, then
 * clears the first-run flag.
 */
package in.netcore.smartechfcm.prefs;

import android.content.Context;

import in.netcore.smartechfcm.Smartech2;

import java.util.UUID;

public class GuidHelper {

    public static void reportGuid(Context context){
        if (NetcorePrefs.getInstance(context).getSmtGuidStoredPreviously()) {
            // Guid was saved previously
            Smartech2.logEvent(context, 83, "");
        } else {
            // Guid was not saved previously
            Smartech2.logEvent(context, 20, "");
        }
        // Runs after either branch, so first-run is cleared whichever event was logged.
        NetcorePrefs.getInstance(context).setFirstrun(false);
    }

    private static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static void initGuid(Context context) {
        GuidStore guidStore = GuidStore.getInstance(context);
        NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);
        String guid = guidStore.getGuid();

        // A null from GuidStore means the key is absent, so only then is a new UUID created and
        // stored.
        if (guid == null) {
            //generate new guid and mention smt_guid not saved previously
            guid = generateGuid();
            guidStore.setGuid(guid);
            netcorePrefs.setSmtGuidStoredPreviously(false);
        } else {
            netcorePrefs.setSmtGuidStoredPreviously(true);
        }
        // The push id is rewritten on every call, so it always equals the stored GUID.
        netcorePrefs.setPushId(guid);
    }
}
