/*
 * Builds the absolute endpoint URLs the SDK calls, each from one of five fixed base hosts plus a
 * path, optionally with query parameters. Every public getter delegates to buildUrl or
 * buildUrlWithQuery. Both set the path on the parsed base, round-trip the result through
 * java.net.URL as a validity check, and return an empty string when that check fails.
 */
package in.netcore.smartechfcm.util;

import android.content.Context;
import android.net.Uri;

import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.logger.NCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {
    private static final String logTag = UrlBuilder.class.getSimpleName();
    private static String betaBaseUrl = "https://twabeta.sdk-backend.example/";
    private static String pushBaseUrl = "https://pn.sdk-backend.example/";
    private static String pushRulesBaseUrl = "https://pnrules.sdk-backend.example/";
    private static String paBaseUrl = "https://pa.sdk-backend.example/";
    private static String segmentBaseUrl = "https://psegment.sdk-backend.example/";

    public static String getInAppUrl() {
        return buildUrl(pushRulesBaseUrl, "inapp");
    }

    public static String getInAppActivityUrl(Context context) {
        // The file name comes from the stored app id; for app id abc the path is
        // inappactivity/abc.json on the push-rules host.
        return buildUrl(pushRulesBaseUrl, "inappactivity/" + NetcorePrefs.getInstance(context).getAppId() + ".json");
    }

    public static String getNotificationsUrl(HashMap<String, String> queryParams) {
        return buildUrlWithQuery(paBaseUrl, "getnotifications", queryParams);
    }

    public static String getRegisterUrl() {
        return buildUrl(pushBaseUrl, "pn_register");
    }

    public static String getLoginUrl() {
        return buildUrl(pushBaseUrl, "pn_login");
    }

    public static String getLogoutUrl() {
        return buildUrl(pushBaseUrl, "pn_logout");
    }

    public static String getDeliverUrl() {
        return buildUrl(pushBaseUrl, "pn_deliver");
    }

    public static String getOpenUrl() {
        return buildUrl(pushBaseUrl, "pn_open");
    }

    public static String getAppActivityUrl() {
        return buildUrl(pushBaseUrl, "app_activity");
    }

    public static String getAppActivityNgnUrl() {
        return buildUrl(pushBaseUrl, "app_activity_ngn");
    }

    public static String getProfilePushUrl() {
        return buildUrl(pushBaseUrl, "profilePush");
    }

    public static String getReplyUrl() {
        return buildUrl(pushBaseUrl, "pn_reply");
    }

    public static String getReq1Url() {
        return buildUrl(betaBaseUrl, "req1");
    }

    public static String getUserAttrUrl(HashMap<String, String> params) {
        return buildUrlWithQuery(segmentBaseUrl, "user_attr", params);
    }

    /**
     * Uri.Builder.path replaces whatever path the base has rather than appending to it. Because
     * the URI has an authority, the path is made absolute, so the push base with pn_login yields
     * that host with the path /pn_login.
     */
    private static String buildUrl(String base, String path) {
        Uri uri = Uri.parse(base).buildUpon().path(path).build();
        URL url = null;
        try {
            // The URL object is built only to validate the string. A MalformedURLException is
            // logged, and the caller then gets an empty string, never null.
            url = new URL(uri.toString());
            return url.toString();
        } catch (MalformedURLException e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }

        return "";
    }

    /**
     * Parameters are appended in the HashMap's iteration order, which is unspecified.
     * appendQueryParameter encodes each key and value, and an empty map produces a URL with no
     * query part.
     */
    public static String buildUrlWithQuery(String base, String path, HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse(base).buildUpon().path(path);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        Uri uri = builder.build();
        URL url = null;
        try {
            url = new URL(uri.toString());
            return url.toString();
        } catch (MalformedURLException e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }

        return "";
    }
}
