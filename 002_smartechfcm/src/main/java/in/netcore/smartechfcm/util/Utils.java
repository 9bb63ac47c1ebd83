/*
 * Collects static helpers shared across the SDK. They cover time conversion, manifest meta-data
 * and resource lookups for notification icons and sounds, and the checks that decide whether push
 * is allowed. They also cover JSON-to-collection conversion, URL encoding, MD5 hashing and
 * identifier suffix handling. Several helpers catch their own exceptions and log the trace
 * produced by getStackTrace. They then return a fallback such as null, an empty string, an empty
 * map, false or the app icon. Preference-backed helpers read and write through the shared
 * NetcorePrefs instance.
 */
package in.netcore.smartechfcm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;

import in.netcore.smartechfcm.network.UserAgentProvider;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.logger.NCLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String logTag = Utils.class.getSimpleName();

    
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    
    /**
     * Takes minutes as a decimal string, so "30" gives 1,800,000. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    static long minutesToMillis(String minutes) {
        return TimeUnit.MINUTES.toMillis(Long.parseLong(minutes));
    }

    
    public static long secondsToMillis(long seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    
    /**
     * Reads a manifest application meta-data entry as text, so numeric or boolean values come back
     * through toString. A missing key, a missing meta-data bundle or a failed package lookup all
     * give null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(key);
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            NCLogger.e(logTag, getStackTrace(e));
        } catch (NullPointerException e) {
            NCLogger.e(logTag, getStackTrace(e));
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }
        return null;
    }

    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    // Looks up a drawable, then a mipmap, named in the manifest meta-data; falls back to the app icon
    public static int getIconResourceId(Context context, String metaDataKey) {
        try {
            String resourceName = Utils.getMetaData(context, metaDataKey);
            // Throwing here sends a missing meta-data key to the catch below, which returns the
            // app icon.
            if (resourceName == null) {
                throw new IllegalArgumentException();
            } else {
                int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());

                // getIdentifier returns 0 when no resource of that type has the name, so 0 moves
                // the lookup on to mipmap.
                if (resId == 0) {
                    resId = context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
                    if (resId <= 0) {
                        throw new IllegalArgumentException();
                    }
                }
                return resId;
            }
        } catch (Throwable e) {
            return getAppIcon(context);
        }
    }

    
    public static int getSmallIconId(Context context) {
        return getIconResourceId(context, "SMT_SMALL_NOTIFICATION_ICON");
    }

    
    public static Bitmap getLargeIconBitmap(Context context) {
        int resId = getIconResourceId(context, "SMT_LARGE_NOTIFICATION_ICON");
        return decodeBitmap(context, resId);
    }

    
    /**
     * If decoding throws, the error is logged and decoding is retried with the app icon's resource
     * id.
     */
    public static Bitmap decodeBitmap(Context context, int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
            return decodeBitmap(context, Utils.getAppIcon(context));
        }
    }

    
    /**
     * An app id counts as valid only when it is non-null and exactly 32 characters long. Every
     * other case, including a failed preference read, logs a warning and returns false.
     */
    public static boolean isValidAppId(Context context) {
        try {
            String appID = NetcorePrefs.getInstance(context).getAppId();
            if (appID != null && appID.length() == 32) {
                return true;
            }
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }

        NCLogger.w(logTag, " Invalid App ID!");
        return false;
    }

    
    /**
     * Push is allowed only when the expired flag is non-zero, the user has not opted out, and
     * isValidAppId passes. Each failing check logs its own warning.
     */
    public static boolean isPushAllowed(Context context) {
        if (NetcorePrefs.getInstance(context).getExpiredFlag() != 0) {
            if (!NetcorePrefs.getInstance(context).getUserOptout()) {
                return isValidAppId(context);
            } else {
                NCLogger.w(logTag, " You are Opt Out!");
            }
        } else {
            NCLogger.w(logTag, " Your panel is expired!");
        }

        return false;
    }

    
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection; a network that exists but is still connecting
        // also reports false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    
    /**
     * The lookup runs only when the SMT_USE_AD_ID meta-data equals "1", ignoring case; otherwise
     * the stored advertising id is reset to an empty string. The lookup goes through AsyncTask's
     * default executor, off the calling thread, because fetching the id blocks.
     */
    public static void fetchAdvertisingId(Context context) {
        try {
            final Context ctx = context;
            String adIdEnabled = getMetaData(ctx, "SMT_USE_AD_ID");
            final NetcorePrefs prefs = NetcorePrefs.getInstance(ctx);

            if (adIdEnabled != null && adIdEnabled.equalsIgnoreCase("1")) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Resolved via reflection so Play Services ads stays an optional dependency
                            Class<?> idProviderClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                            Method getAdIdInfoMethod = idProviderClass.getMethod("getAdvertisingIdInfo", Context.class);
                            // getAdvertisingIdInfo is static, so it is invoked with a null
                            // receiver; getId is then read reflectively from the returned info
                            // object.
                            Object advIdInfo = getAdIdInfoMethod.invoke(null, ctx);
                            final String id = (String) advIdInfo.getClass().getMethod("getId").invoke(advIdInfo);

                            // Only an id whose trimmed length is greater than one replaces the
                            // stored value; otherwise the previous value is kept.
                            if (id != null && id.trim().length() > 1) {
                                prefs.setAdvertisingId(id);
                            }
                        } catch (ClassNotFoundException e) {
                            NCLogger.e(logTag, getStackTrace(e));
                        } catch (NoSuchMethodException e) {
                            NCLogger.e(logTag, getStackTrace(e));
                        } catch (IllegalAccessException e) {
                            NCLogger.e(logTag, getStackTrace(e));
                        } catch (InvocationTargetException e) {
                            NCLogger.e(logTag, getStackTrace(e));
                        }
                    }
                });
            } else {
                prefs.setAdvertisingId("");
            }
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }
    }

    public static boolean isNotEmpty(String val) {
        return val != null && !val.isEmpty();
    }

    public static Uri getRawResourceUri(Context context, String soundName) {
        try {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();

            if (!isNotEmpty(soundName)) {
                return null;
            }

            int resId = resources.getIdentifier(soundName, "raw", packageName);

            if (resId == 0) {
                return null;
            }

            return Uri.parse("android.resource://" + packageName + "/" + resId);
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }

        return null;
    }

    
    /**
     * A null message becomes an empty span. On API 24 and later the compact mode is used, which
     * separates block elements with single line breaks.
     */
    public static Spanned fromHtml(String message) {
        if (message == null) {
            return new SpannableString("");
        }

        if (Utils.isNougatOrLater()) {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
        } else {
            //noinspection deprecation
            return Html.fromHtml(message);
        }
    }

    /**
     * Seeds a fresh Random from the nanosecond clock on every call and returns a value from 0 up
     * to 999,999,999.
     */
    public static int randomId() {
        Random r = new Random(System.nanoTime());
        return r.nextInt(1000000000);
    }

    
    /**
     * The user agent is computed once through UserAgentProvider and cached in preferences; an
     * empty stored value means it has not been computed yet.
     */
    public static String getUserAgent(Context context) {
        String userAgent = NetcorePrefs.getInstance(context).getUserAgent();

        if (userAgent.equals("")) {
            userAgent = UserAgentProvider.getUserAgent(context);
            NetcorePrefs.getInstance(context).setUserAgent(userAgent);
        }

        return userAgent;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits. Masking with 0xFF before %02x turns a byte of -1 into ff rather than a sign-extended
     * value. An empty string is returned only if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            NCLogger.e(logTag, getStackTrace(e));
        }

        return "";
    }

    public static Boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static Boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Flattens only the top level: nested objects and arrays are stored as their JSON text through
     * getString. Input that does not parse gives an empty map.
     */
    public static Map<String, String> jsonToMap(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            return jsonObjectToMap(jsonObject);
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }

        return new HashMap<>();
    }

    private static Map<String, String> jsonObjectToMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                // A failure on one key is logged and skipped, so the map still keeps the other
                // entries.
                String key = (String) keys.next();
                map.put(key, jsonObject.getString(key));
            } catch (Exception e) {
                NCLogger.e(logTag, getStackTrace(e));
            }
        }
        return map;
    }

    /**
     * Only a JSON object counts as valid. An array such as [1], an empty string or null all return
     * false.
     */
    public static boolean isValidJson(String jsonString) {
        boolean isValid = false;
        if (isNotEmpty(jsonString)) {
            try {
                new JSONObject(jsonString);
                isValid = true;
            } catch (Exception e) {
                NCLogger.e(logTag, getStackTrace(e));
            }
        }
        return isValid;
    }

    /**
     * Unlike jsonToMap, this conversion is recursive: nested objects become HashMaps and arrays
     * become Lists, while other values are kept as they are. Conversion errors propagate as
     * JSONException.
     */
    public static HashMap<String, Object> jsonToHashMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            retMap = jsonObjectToHashMap(json);
        }

        return retMap;
    }

    private static HashMap<String, Object> jsonObjectToHashMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToHashMap((JSONObject) value);
            }

            retMap.put(key, value);
        }
        return retMap;
    }

    /**
     * Elements are read by index, so the list order matches the array order; nested arrays and
     * objects recurse as they do in jsonObjectToHashMap.
     */
    private static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToHashMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Captures the full printStackTrace output, including causes, as a string for logging.
     */
    public static String getStackTrace(final Exception e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);

        e.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Encodes in application/x-www-form-urlencoded form with UTF-8, so spaces become + rather than
     * %20. Any exception, including one from a null input, yields an empty string.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {

        }

        return "";
    }

    // Strips the "-..." suffix when the identifier ends with "XR"
    public static Pair<Boolean, String> splitXrSuffix(String identifier) {
        // For example, "abc-123-XR" returns (true, "abc-123"), while "abc-123" returns (false,
        // "abc-123") unchanged.
        if (identifier.endsWith("XR")) {
            int separatorIndex = identifier.lastIndexOf("-");
            return new Pair(true, identifier.substring(0, separatorIndex));
        }

        return new Pair<>(false, identifier);
    }

    /**
     * Keeps the text before the last hyphen and appends -XR, so "abc-123" becomes "abc-XR".
     */
    public static String addXrSuffix(String identifier) {
        int separatorIndex = identifier.lastIndexOf("-");
        return identifier.substring(0, separatorIndex) + "-XR";
    }

    /**
     * Integer division truncates, so timestamps 7,199,999 ms apart give 1 hour; an end earlier
     * than start gives zero or a negative count.
     */
    public static long hoursBetween(long end, long start) {
        return ((end - start) / 1000) / 60 / 60;
    }

    
    /**
     * A null or empty array gives an empty list; otherwise each element is converted to text with
     * optString, in index order.
     */
    public static List<String> jsonArrayToStrings(JSONArray jsonArr) {
        List<String> val = new ArrayList<>();

        if (jsonArr != null && jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
                val.add(jsonArr.optString(i));
            }
        }

        return val;
    }

    
    /**
     * Compares every pair with a nested loop and returns on the first equal pair. An exception,
     * such as a null list or a null element in arr1, is logged and the result is false.
     */
    public static boolean containsAny(List<String> arr1, List<String> arr2) {
        try {
            for (int i = 0; i < arr1.size(); i++) {
                for (int j = 0; j < arr2.size(); j++) {
                    if (arr1.get(i).equals(arr2.get(j))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            NCLogger.e(logTag, getStackTrace(e));
        }

        return false;
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        // Uses the label string resource when the manifest sets one; otherwise it falls back to
        // the plain non-localized label.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private static ArrayList<Integer> getAllowedCodes() {
        ArrayList<Integer> allowedCodes = new ArrayList<>();
        allowedCodes.add(21);
        allowedCodes.add(20);

        return allowedCodes;
    }

    /**
     * Only the codes 20 and 21 are accepted, and the list is rebuilt on every call.
     */
    public static boolean isAllowedCode(int codeToCheck) {
        ArrayList<Integer> allowedCodes = getAllowedCodes();

        return allowedCodes.contains(codeToCheck);
    }

    /**
     * Checks for the Firebase Messaging class by name, without linking against it, so an app
     * without that dependency gets false instead of a crash.
     */
    public static boolean isFirebaseAvailable() {
        try {
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return true;
        } catch (ClassNotFoundException e) {}

        return false;
    }	
}
