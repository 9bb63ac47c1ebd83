/*
 * Keeps the SDK's settings and identifiers in one SharedPreferences file, "NetcorePrefsFile",
 * behind a lazily created singleton. Its file handle is a static field shared by every accessor.
 * On Android N and later the file is first moved into device-protected storage and then read from
 * there. Each getInstance call also pulls the registration id and the first-run flag from two
 * legacy files while the current values are unset. The remaining methods are getter/setter pairs
 * over fixed keys; each getter gives a default when its key is absent.
 */
package in.netcore.smartechfcm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;

import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.util.Utils;

public class NetcorePrefs {

    private static NetcorePrefs instance;
    /**
     * Static and assigned only in the constructor, which getInstance runs once per process, so
     * every accessor reads the file chosen then.
     */
    private static SharedPreferences preferences;
    private static String TAG = NetcorePrefs.class.getSimpleName();

    /**
     * The context given to the first getInstance call fixes which storage is used for the rest of
     * the process. Contexts passed later only reach syncPreferences.
     */
    private NetcorePrefs(Context context) {
        try {
            if (Utils.isNougatOrLater()) {
                // Device-protected storage can be read before the user first unlocks the device
                // after boot, unlike the default credential-protected storage.
                Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

                // A false result is only logged. Reading still goes to the device-protected file,
                // so any values left behind read as their defaults.
                if (!deviceProtectedContext.moveSharedPreferencesFrom(context, "NetcorePrefsFile")) {
                    NCLogger.w(TAG, " Failed to migrate shared preferences.");
                }

                preferences = deviceProtectedContext.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            } else {
                preferences = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * Creation happens once, but syncPreferences runs on every call, re-checking the legacy files
     * while their conditions hold.
     */
    public static NetcorePrefs getInstance(Context context) {

        if (instance == null) {
            instance = new NetcorePrefs(context);
        }

        syncPreferences(context);
        return instance;
    }

    /**
     * Example: if "regId" is absent here and the legacy "ah_firebase" file holds "abc", the first
     * call stores "abc" and later calls skip this branch. If both files lack it, null is written
     * back, the key stays absent, and the lookup repeats on the next call.
     */
    private static void syncPreferences(Context context) {
        try {
            //sync ah_firebase preferences
            if (instance.getRegId() == null) {
                SharedPreferences oldPrefs = context.getSharedPreferences("ah_firebase", 0);
                String regId = oldPrefs.getString("regId", null);
                instance.setRegId(regId);
            }

            // While this file's flag is true, it is overwritten with the legacy "preferences"
            // file's "firstrun", which defaults to true. A legacy false is carried over once, and
            // after that this branch no longer runs.
            if (instance.getFirstrun()) {
                //sync preferences preferences
                SharedPreferences oldPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                instance.setFirstrun(oldPreferences.getBoolean("firstrun", true));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    public String getUserAgent() {
        return preferences.getString("userAgent", "");
    }

    public void setUserAgent(String userAgent) {
        // Like every setter here, apply() changes the in-memory values at once and saves to disk
        // later, so a getter called right after sees the new value.
        preferences.edit().putString("userAgent", userAgent).apply();
    }

    public String getAppId() {
        return preferences.getString("app_id", "");
    }

    public void setAppId(String appId) {
        preferences.edit().putString("app_id", appId).apply();
    }

    /**
     * A stored "appVersion" wins. The installed package's versionName is only the default, yet it
     * is looked up on every call; if the lookup fails the default is the empty string.
     */
    public String getAppVersion(Context context) {
        /* Application Version */
        String appversionName = "";

        try {
            appversionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }

        return preferences.getString("appVersion", appversionName);
    }

    public void setAppVersion(String appVersion) {
        preferences.edit().putString("appVersion", appVersion).apply();
    }

    public String getRegisteredAppClass() {
        return preferences.getString("registeredappclass", "");
    }

    public void setRegisteredAppClass(String registeredappclass) {
        preferences.edit().putString("registeredappclass", registeredappclass).apply();
    }

    public String getRegisteredAppPkg() {
        return preferences.getString("registeredapppkg", "");
    }

    public void setRegisteredAppPkg(String registeredapppkg) {
        preferences.edit().putString("registeredapppkg", registeredapppkg).apply();
    }

    /**
     * An absent flag reads as 1, not 0.
     */
    public int getExpiredFlag() {
        return preferences.getInt("expiredFlag", 1);
    }

    public void setExpiredFlag(int expiredFlag) {
        preferences.edit().putInt("expiredFlag", expiredFlag).apply();
    }

    /**
     * The default is the current time in milliseconds as text and is not stored. Until
     * setSessionId runs, each call can return a different value.
     */
    public String getSessionId() {
        return preferences.getString("sessionid", String.valueOf(Utils.currentTimeMillis()));
    }

    public void setSessionId(String sessionId) {
        preferences.edit().putString("sessionid", sessionId).apply();
    }

    public long getLastAppActiveTimeStamp() {
        // The default is the current time in milliseconds, not stored, so an unset timestamp
        // always reads as now.
        return preferences.getLong("last_app_active_time_stamp", Utils.currentTimeMillis());
    }

    public void setLastAppActiveTimeStamp(long lastAppActiveTimeStamp) {
        preferences.edit().putLong("last_app_active_time_stamp", lastAppActiveTimeStamp).apply();
    }


    public boolean getAppLaunchOnOpen() {
        return preferences.getBoolean("app_launch_on_open", false);
    }

    public void setAppLaunchOnOpen(boolean appLaunchOnOpen) {
        preferences.edit().putBoolean("app_launch_on_open", appLaunchOnOpen).apply();
    }

    /**
     * Null until GuidHelper.initGuid copies the GUID here.
     */
    public String getPushId() {
        return preferences.getString("pushId", null);
    }

    /**
     * Package-private, so only code in this package, such as GuidHelper.initGuid, can set the push
     * id.
     */
    void setPushId(String pushId) {
        preferences.edit().putString("pushId", pushId).apply();
    }

    public void setOsVersion(String osVersion) {
        preferences.edit().putString("osVersion", osVersion).apply();
    }

    public int getPaFrequency() {
        return preferences.getInt("paFrequency", 15);
    }

    public void setPaFrequency(int paFrequency) {
        preferences.edit().putInt("paFrequency", paFrequency).apply();
    }

    public long getPaLts() {
        // This default is the current time in whole seconds (milliseconds divided by 1000).
        // getSessionId and getLastAppActiveTimeStamp default to milliseconds instead.
        return preferences.getLong("paLts", Utils.currentTimeMillis() / 1000);
    }

    public void setPaLts(long paLts) {
        preferences.edit().putLong("paLts", paLts).apply();
    }

    public String getSdkVersion() {
        return preferences.getString("sdkVersion", "2.5.6");
    }

    public void setSdkVersion(String sdkVersion) {
        preferences.edit().putString("sdkVersion", sdkVersion).apply();
    }

    /**
     * Null when unset; syncPreferences treats null as the signal to copy the value from the legacy
     * file.
     */
    public String getRegId() {
        return preferences.getString("regId", null);
    }

    public void setRegId(String regId) {
        preferences.edit().putString("regId", regId).apply();
    }

    /**
     * Defaults to true, so a new install counts as a first run until GuidHelper.reportGuid or the
     * legacy sync stores false.
     */
    public Boolean getFirstrun() {
        return preferences.getBoolean("firstrun", true);
    }

    /**
     * Package-private; written by GuidHelper.reportGuid and by syncPreferences.
     */
    void setFirstrun(Boolean firstrun) {
        preferences.edit().putBoolean("firstrun", firstrun).apply();
    }

    public String getAdvertisingId() {
        return preferences.getString("advertisingId", "");
    }

    public void setAdvertisingId(String advertisingId) {
        preferences.edit().putString("advertisingId", advertisingId).apply();
    }

    public String getIdentity() {
        return preferences.getString("identity", "");
    }

    public void setIdentity(String identity) {
        preferences.edit().putString("identity", identity).apply();
    }

    public String getAttributionParams() {
        return preferences.getString("attributionParams", "");
    }

    public void setAttributionParams(String attributionParams) {
        preferences.edit().putString("attributionParams", attributionParams).apply();
    }

    public int getPushIconColor() {
        // Color.GRAY is the colour used when none has been stored.
        return preferences.getInt("push_icon_color", Color.GRAY);
    }

    public void setPushIconColor(int pushIconColor) {
        preferences.edit().putInt("push_icon_color", pushIconColor).apply();
    }

    public String getUserLatitude() {
        return preferences.getString("user_latitude", "");
    }

    public void setUserLatitude(String latitude) {
        preferences.edit().putString("user_latitude", latitude).apply();
    }

    public String getUserLongitude() {
        return preferences.getString("user_longitude", "");
    }

    public void setUserLongitude(String longitude) {
        preferences.edit().putString("user_longitude", longitude).apply();
    }

    public boolean getUserOptout() {
        return preferences.getBoolean("userOptout", false);
    }

    public void setUserOptout(boolean userOptout) {
        preferences.edit().putBoolean("userOptout", userOptout).apply();
    }

    public String getInAppRuleList() {
        return preferences.getString("InAppRuleList", "");
    }

    public void setInAppRuleList(String inAppRuleList) {
        preferences.edit().putString("InAppRuleList", inAppRuleList).apply();
    }

    public String getInAppListSegment() {
        return preferences.getString("InAppListSegment", "");
    }

    public void setInAppListSegment(String inAppListSegment) {
        preferences.edit().putString("InAppListSegment", inAppListSegment).apply();
    }

    /**
     * Returns a boxed Boolean built from the stored primitive; it defaults to false.
     */
    public Boolean getNotificationListenerEnabled() {
        return preferences.getBoolean("SMT_IS_NOTIFICATION_LISTENER_ENABLED", false);
    }

    public void setNotificationListenerEnabled(boolean isListenerEnabled) {
        preferences.edit().putBoolean("SMT_IS_NOTIFICATION_LISTENER_ENABLED", isListenerEnabled).apply();
    }

    public int getShouldProcess() {
        // Defaults to 0 when no value has been stored.
        return preferences.getInt("shouldProcess", 0);
    }

    public void setShouldProcess(int shouldProcess) {
        preferences.edit().putInt("shouldProcess", shouldProcess).apply();
    }

    public String getProfileDataMd5() {
        return preferences.getString("profileDataMD5", "");
    }

    public void setProfileDataMd5(String md5) {
        preferences.edit().putString("profileDataMD5", md5).apply();
    }

    public boolean getShouldProcessProfilePush() {
        return preferences.getBoolean("shouldProcessProfilePush", false);
    }

    public void setShouldProcessProfilePush(boolean shouldProcessProfilePush) {
        preferences.edit().putBoolean("shouldProcessProfilePush", shouldProcessProfilePush).apply();
    }

    public boolean getNotificationOpt() {
        return preferences.getBoolean("notificationOpt", false);
    }

    public void setNotificationOpt(boolean notificationOpt) {
        preferences.edit().putBoolean("notificationOpt", notificationOpt).apply();
    }

    /**
     * Defaults to true, so ExceptionLogScheduler.dispatchLog reports exceptions until false is
     * stored.
     */
    public boolean getRemoteLogsEnabled() {
        return preferences.getBoolean("remoteLogsEnabled", true);
    }

    public void setRemoteLogsEnabled(boolean remoteLogsEnabled) {
        preferences.edit().putBoolean("remoteLogsEnabled", remoteLogsEnabled).apply();
    }

    /**
     * Package-private pair: GuidHelper.initGuid writes it and GuidHelper.reportGuid reads it to
     * choose which event to log. It defaults to false.
     */
    boolean getSmtGuidStoredPreviously() {
        return preferences.getBoolean("smt_guid_stored_previously", false);
    }

    void setSmtGuidStoredPreviously(boolean smtGuidStored) {
        preferences.edit().putBoolean("smt_guid_stored_previously", smtGuidStored).apply();
    }

    public void setSmtRemoteDebugLevel(int debugLevel) {
        preferences.edit().putInt("smt_remote_debug_level", debugLevel).apply();
    }

    public void setSmtGuidsList(String smtGuidArr) {
        preferences.edit().putString("smt_guids_list", smtGuidArr).apply();
    }

    public String getSmtCg() {
        return preferences.getString("smt_cg", "");
    }

    public void setSmtCg(String cg) {
        preferences.edit().putString("smt_cg", cg).apply();
    }

    public String getSmtMid() {
        return preferences.getString("smt_mid", "");
    }

    public void setSmtMid(String mid) {
        preferences.edit().putString("smt_mid", mid).apply();
    }

    public void setSmtCgRandom(String random) {
        preferences.edit().putString("smt_cg_random", random).apply();
    }

    public void setSmtCgRule(String rule) {
        preferences.edit().putString("smt_cg_rule", rule).apply();
    }

    /**
     * Null when unset, like getRegId and getPushId, so callers can tell an unset token from an
     * empty one.
     */
    public String getXiaomiToken() {
        return preferences.getString("xiaomiToken", null);
    }

    public void setXiaomiToken(String xiaomiToken) {
        preferences.edit().putString("xiaomiToken", xiaomiToken).apply();
    }

    public int getShouldProcessXiaomi() {
        // Defaults to 0 when no value has been stored.
        return preferences.getInt("shouldProcessXiaomi", 0);
    }

    public void setShouldProcessXiaomi(int shouldProcessXiaomi) {
        preferences.edit().putInt("shouldProcessXiaomi", shouldProcessXiaomi).apply();
    }

    public long getLastRegisterShouldProcessedDate() {
        // Reads 0 until a timestamp has been stored.
        return preferences.getLong("lastRegisterShouldProcessedDate", 0);
    }

    public void setLastRegisterShouldProcessedDate(long timestamp) {
        preferences.edit().putLong("lastRegisterShouldProcessedDate", timestamp).apply();
    }

    public int getBar() {
        return preferences.getInt("bar", 0);
    }

    public void setBar(int bar) {
        preferences.edit().putInt("bar", bar).apply();
    }

    public int getSmtInappMePos() {
        // Reads -1 when no position has been stored.
        return preferences.getInt("smt_inapp_me_pos", -1);
    }

    public void setSmtInappMePos(int pos) {
        preferences.edit().putInt("smt_inapp_me_pos", pos).apply();
    }

    public long getSmtInappWaitTime() {
        return preferences.getLong("smt_inapp_wait_time", 0);
    }

    public void setSmtInappWaitTime(long waitTime) {
        preferences.edit().putLong("smt_inapp_wait_time", waitTime).apply();
    }

    public int getSmtEventsLimit() {
        // Reads 200 until a different limit is stored.
        return preferences.getInt("smt_events_limit", 200);
    }

    public void setSmtEventsLimit(int limit) {
        preferences.edit().putInt("smt_events_limit", limit).apply();
    }

}
