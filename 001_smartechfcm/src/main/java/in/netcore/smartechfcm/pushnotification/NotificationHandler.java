/*
 * Receives push messages whose fields sit under a "data" object. Depending on the entry point, it
 * stores and displays them, stores them and hands them to the app's listener, or only displays
 * them. Every storing path goes through DatabaseManager.insertNotification keyed by trid, and only
 * a result other than -999 leads on to delivery tracking through trackDelivery and
 * NotificationEventDispatcher. Display goes through displayNotification, which parses the payload
 * with NotificationPayloadParser, resolves a channel, and hands off to CarouselHelper or to a
 * background NotificationGenerator. Exceptions are caught and logged, never rethrown.
 */
package in.netcore.smartechfcm.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import in.netcore.smartechfcm.Smartech2;
import in.netcore.smartechfcm.carousel.CarouselHelper;
import in.netcore.smartechfcm.notification.NotificationData;
import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.model.EventType;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.model.NotificationContent;
import in.netcore.smartechfcm.notification.SMTNotificationListener;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.pushnotification.channel.NotificationChannelHelper;
import in.netcore.smartechfcm.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for Smartech library to present and track Push notification.
 */

public class NotificationHandler {

    public static final String TAG = NotificationHandler.class.getSimpleName();

    /**
     * Stores the message, tracks delivery and passes it to the registered listener, without
     * displaying it. It does nothing when push is disabled or trid is empty. The message must
     * contain a "data" object, or the error is only logged.
     */
    public static void processSilently(Context context, JSONObject message, int isAmplified) {
        // Returning before the insert means a blocked push is neither stored nor tracked.
        if (!Utils.isPushAllowed(context)) {
            return;
        }
        try {
            final String trid = message.getJSONObject("data").optString("trid", "");
            if (!trid.isEmpty()) {
                long storeStatus = DatabaseManager.getInstance(context).insertNotification(context, trid, message);
                // -999 is the store's sentinel result. When it is returned, neither tracking nor
                // the listener runs.
                if (storeStatus != -999L) {
                    // Tracking runs before the listener, so delivery is already recorded if the
                    // listener throws; that exception then ends in the catch below.
                    trackDelivery(context, message, isAmplified);
                    SMTNotificationListener smtNotificationListener = Smartech2.getNotificationListener();
                    if (smtNotificationListener != null) {
                        smtNotificationListener.getSmartechNotifications(message, isAmplified);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
    }

    /**
     * Displays without storing or tracking. The result of displayNotification has no effect,
     * because both paths end the method.
     */
    public static void renderPayload(Context context, JSONObject message) {
        try {
            // This entry point has no Utils.isPushAllowed check, so it displays even where the
            // other entry points would return early.
            if (displayNotification(context, message.getJSONObject("data"))) {
                 return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike processSilently, this does not check for an empty trid. A missing trid is stored and
     * tracked as "".
     */
    public static void sendDelivery(Context context, JSONObject message, int isAmplified) {
        if (!Utils.isPushAllowed(context)) {
            return;
        }
        try {
            // optString without a default returns "" for a missing key, so trid is never null
            // here.
            final String trid = message.getJSONObject("data").optString("trid");
            // Nothing is displayed on this path; only storing and delivery tracking run.
            long storeStatus = DatabaseManager.getInstance(context).insertNotification(context, trid, message);
            if (storeStatus != -999L) {
                trackDelivery(context, message, isAmplified);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when "data" holds a non-empty trid. A missing "data" object throws inside and
     * gives false.
     */
    public static boolean hasTrid(JSONObject message) {
        try {
            return !message.getJSONObject("data").optString("trid", "").isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the push was shown, or when the store returned -999 and nothing was shown.
     * Returns false when push is disabled, trid is missing, display fails or parsing throws.
     */
    public static boolean checkAndRender(Context context, JSONObject message, int isAmplified) {
        if (!Utils.isPushAllowed(context)) {
            return false;
        }
        try {
            // getJSONObject throws if "data" is missing; the catch then leads to false.
            JSONObject payload = message.getJSONObject("data");
            final String trid = payload.optString("trid");
            if (trid.isEmpty()) {
                return false;
            }
            // The insert runs before display, so the push is stored even when display then fails
            // and false is returned.
            long storeStatus = DatabaseManager.getInstance(context).insertNotification(context, trid, message);
            if (storeStatus == -999L) {
                return true;
            } else if (displayNotification(context, payload)) {
                // Delivery is tracked only after a successful display.
                trackDelivery(context, message, isAmplified);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true once the notification or carousel has been handed off. Any exception gives
     * false. A plain notification is built and posted on a background thread, which downloads its
     * image first.
     */
    private static boolean displayNotification(final Context context, JSONObject payload) {
        // parsePayload never returns null, so a payload that fails partway still goes on to
        // display with whatever fields were set.
        try {
            final NotificationContent notificationPayload = NotificationPayloadParser.parsePayload(context, payload);
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = notificationPayload.getChannelId();
            // An empty or unknown channel id falls back to a default channel chosen by the sound
            // flag. With sound on it is "smtDefault" at high importance, otherwise
            // "smtDefaultCustom" at minimum importance.
            final boolean isChannelExist = NotificationChannelHelper.isChannelExists(notificationManager, channelId);
            if (isChannelExist) {
                channelId = notificationPayload.getChannelId();
            } else {
                boolean hasSound = notificationPayload.getSoundUri() != null;
                channelId = NotificationChannelHelper.createDefaultChannel(context, hasSound);
            }
            // A final copy is needed because the anonymous Runnable below captures it.
            final String notificationChannelId = channelId;
            final JSONArray carousel = notificationPayload.getCarousel();
            // An empty carousel array counts as none and takes the plain path.
            if (carousel != null && carousel.length() > 0) {
                String carouselType = notificationPayload.getCarouselType();
                // A missing or empty type, or "Portrait" in any case, gives a portrait carousel.
                // Any other value gives a landscape one.
                if (carouselType == null || carouselType.isEmpty() || carouselType.equalsIgnoreCase("Portrait")) {
                    // The carousel helpers run on the calling thread, unlike the plain path, and
                    // true follows once they return.
                    CarouselHelper.showPortraitCarousel(context, channelId, notificationPayload);
                }else {
                    CarouselHelper.showLandscapeCarousel(context, channelId, notificationPayload);
                }
            } else {
                // Exceptions inside this Runnable are only logged. By then the method has already
                // returned true, and checkAndRender has already tracked delivery.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap largeIcon = null;
                            final PendingIntent contentIntent = NotificationPayloadParser.createContentIntent(context, notificationPayload);
                            // A push without an "image" key arrives here as "" from the parser's
                            // optString.
                            final String imageUrl = notificationPayload.getImageUrl();
                            // An empty image means no large icon is fetched.
                            if (!imageUrl.equalsIgnoreCase("")) {
                                // On failure the notification is still shown without an icon.
                                largeIcon = downloadBitmap(imageUrl);
                            }
                            final NotificationData notificationData = new NotificationData.NotificationDataBuilder()
                                    .setTitle(notificationPayload.getTitle())
                                    .setMessage(notificationPayload.getMessage())
                                    .setSubtitle(notificationPayload.getSubtitle())
                                    .setLargeIcon(largeIcon)
                                    .setChannelId(notificationChannelId)
                                    .setContentIntent(contentIntent)
                                    .setSoundUri(notificationPayload.getSoundUri())
                                    .setImageUrl(imageUrl)
                                    .setActionButtons(notificationPayload.getActions())
                                    .build();
                            // Passing the parsed content lets the generator give each action
                            // button the push's trid, custom payload and pnMeta.
                            final NotificationGenerator notificationGenerator = new NotificationGenerator(context, notificationData, notificationPayload);
                            notificationGenerator.show(notificationManager);
                        } catch (final Exception e) {
                            Log.e(TAG, "Netcore Error: " + e.getMessage());
                        }
                    }
                });
            }
            return true;
        } catch (final Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns null on any IOException, including a malformed URL. decodeStream also yields null
     * for data it cannot decode.
     */
    private static Bitmap downloadBitmap(final String url) {
        HttpURLConnection urlConnection = null;
        try {
            final URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            final InputStream input = urlConnection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (final IOException e) {
            Log.w(TAG, "Netcore: Couldn't download the notification icon. URL was: " + url);
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (final Exception e) {
                Log.e(TAG, "Netcore Error: " + e.getMessage());
            }
        }
        return null;
    }

    // Tracks the delivery of a stored push, with the token of the gateway it came through.
    private static void trackDelivery(Context context, JSONObject message, int isAmplified) {
        // optJSONObject returns null when "data" is absent, and data.optInt would then throw.
        // Every caller here has already read "data" with getJSONObject first.
        JSONObject data = message.optJSONObject("data");
        // A missing gateway code defaults to FCM's code, so such a push is tracked with the
        // registration id.
        GatewaySource gwSource = GatewaySource.fromCode(data.optInt(Keys.gwSourceKey, GatewaySource.GW_SOURCE_FCM.getCode()));
        NotificationEventDispatcher.trackEvent(context, getPnMeta(message), EventType.NOTIFICATION_DELIVERED,
                getTrid(message), getDeeplink(message), null, isAmplified, gwSource);
    }

    /**
     * Stores whether the system lets this app show notifications.
     */
    public static void syncChannelState(Context context) {
        // The stored value is a snapshot taken at call time. It does not follow later changes to
        // the system setting unless this runs again.
        NetcorePrefs.getInstance(context).setNotificationOpt(NotificationManagerCompat.from(context).areNotificationsEnabled());
    }

    /**
     * The isAmplified value of a custom payload in JSON text; 0 when it has none or is no JSON.
     */
    public static int getAmplifiedFlag(String customPayload) {
        try {
            // Text that is not a JSON object, such as "abc", "[1]" or null, throws and gives 0. A
            // value under the key that is not a number also gives 0 through optInt.
            return new JSONObject(customPayload).optInt(Keys.isAmplifiedKey, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * This getter and getDeeplink throw NullPointerException when the message has no "data"
     * object. A missing key gives "".
     */
    public static String getTrid(JSONObject message) {
        return message.optJSONObject("data").optString("trid");
    }

    public static String getDeeplink(JSONObject message) {
        return message.optJSONObject("data").optString("deeplink");
    }

    /**
     * The push's pnMeta object, or an empty one.
     */
    public static JSONObject getPnMeta(JSONObject message) {
        // A pnMeta that is present but not an object is also replaced by an empty one, so callers
        // never receive null from here.
        JSONObject pnMeta = message.optJSONObject("data").optJSONObject(Keys.pnMetaKey);
        return pnMeta != null ? pnMeta : new JSONObject();
    }
}
