/*
 * Returns the default user agent string of the platform WebView, using the public API on API level
 * 17 and later and a reflected hidden constructor on older releases. Any exception on either path
 * is logged and replaced by the result of fallbackUserAgent. That method reads the string from a
 * newly built WebView and returns an empty string if that fails too.
 */
package in.netcore.smartechfcm.network;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.lang.reflect.Constructor;

public class UserAgentProvider {
    public static final String TAG = UserAgentProvider.class.getSimpleName();

    public static String getUserAgent(Context context) {
        String userAgent = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                // Older platforms have no public API, so the hidden constructor is used
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                try {
                    userAgent = constructor.newInstance(context, null).getUserAgentString();
                } finally {
                    // Restores the accessibility flag whether or not newInstance threw.
                    constructor.setAccessible(false);
                }
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
            userAgent = fallbackUserAgent(context);
        }

        return userAgent;

    }

    private static String fallbackUserAgent(Context context) {
        String userAgent = "";
        try {
            // Builds a whole WebView only to read the user agent from its settings.
            WebSettings webSettings = new WebView(context).getSettings();
            if (webSettings != null) {
                userAgent = webSettings.getUserAgentString();
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return userAgent;
    }
}
