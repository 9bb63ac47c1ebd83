/*
 * Gates Android Log output behind one static threshold. Each method writes only when the threshold
 * is at or below its own level, and it puts "SMTLogger : " before the message. The threshold
 * starts at LOG_LEVEL_NONE, which is above every method's level, so nothing is written until
 * setDebugLevel lowers it.
 */
package in.netcore.smartechfcm.logger;

import android.util.Log;

public class NCLogger {

    /**
     * Example: after setDebugLevel(LOG_LEVEL_WARN), w, e and f write, while v, d and i stay
     * silent.
     */
    private static int debugLevel = Level.LOG_LEVEL_NONE;
    private static String tag = "SMTLogger";
    private boolean enabled = false;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void d(String logTag, String message) {
        if (debugLevel <= Level.LOG_LEVEL_DEBUG) {
            Log.d(logTag, withPrefix(message));
        }

    }

    public static void e(String logTag, String message) {
        if (debugLevel <= Level.LOG_LEVEL_ERROR) {
            Log.e(logTag, withPrefix(message));
        }


    }

    public static void w(String logTag, String message) {
        if (debugLevel <= Level.LOG_LEVEL_WARN) {
            Log.w(logTag, withPrefix(message));
        }

    }

    public static void i(String logTag, String message) {

        if (debugLevel <= Level.LOG_LEVEL_INFO) {
            Log.i(logTag, withPrefix(message));
        }

    }

    public static void v(String logTag, String message) {

        if (debugLevel <= Level.LOG_LEVEL_VERBOSE) {
            Log.v(logTag, withPrefix(message));
        }
    }

    /**
     * Fatal messages go out through Log.e but have their own threshold of 6.
     */
    public static void f(String logTag, String message) {

        if (debugLevel <= Level.LOG_LEVEL_FATAL) {
            Log.e(logTag, withPrefix(message));
        }

    }

    /**
     * The caller's logTag stays the Android tag; this static tag only prefixes the message text.
     */
    private static String withPrefix(String message) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(tag).append(" : ").append(message);
        return messageBuilder.toString();
    }

    /**
     * Levels rise from 1 to 7, and a lower threshold lets more messages through.
     */
    public interface Level {


        int LOG_LEVEL_VERBOSE = 1;
        int LOG_LEVEL_DEBUG = 2;
        int LOG_LEVEL_INFO = 3;
        int LOG_LEVEL_WARN = 4;
        int LOG_LEVEL_ERROR = 5;
        int LOG_LEVEL_FATAL = 6;
        int LOG_LEVEL_NONE = 7;
    }
}
