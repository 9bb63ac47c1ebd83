package in.netcore.smartechfcm.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import in.netcore.smartechfcm.NetcoreSDK;
import in.netcore.smartechfcm.carousel.CarouselNotifier;
import in.netcore.smartechfcm.config.NotificationConfig;
import in.netcore.smartechfcm.db.NotificationStore;
import in.netcore.smartechfcm.model.NotificationPayload;
import in.netcore.smartechfcm.notification.SMTNotificationListener;
import in.netcore.smartechfcm.pushnotification.channel.NotificationChannelHelper;
import in.netcore.smartechfcm.util.CommonUtils;
import in.netcore.smartechfcm.util.SdkPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for Smartech library to present and track Push notification.
 */

public class PushHandler {

    public static final String TAG = PushHandler.class.getSimpleName();

    /**
     * Stores the message, tracks delivery and passes it to the registered listener, without
     * displaying it. It does nothing when push is disabled or trid is empty. The message must
     * contain a "data" object, or the error is only logged.
     */
    public static void processPush(Context context, JSONObject message, int notificationId) {
        int progressStage = SdkPreferences.getInstance(context).isPushDisabled() ? 1 : 0;
        if (progressStage == 1) {
            return;
        }
        try {
            final String trid = message.getJSONObject("data").optString("trid", "");
            if (!trid.isEmpty()) {
                long storeStatus = NotificationStore.getInstance(context).insertNotification(context, trid, message);
                // -999 is the store's sentinel result. When it is returned, neither tracking nor
                // the listener runs.
                if (storeStatus != -999L) {
                    DeliveryTracker.track(context, trid, notificationId);
                    SMTNotificationListener smtNotificationListener = NetcoreSDK.getSMTNotificationListener();
                    if (smtNotificationListener != null) {
                        smtNotificationListener.getSmartechNotifications(message, notificationId);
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
    public static void handlePush(Context context, JSONObject message) {
        try {
            if (displayNotification(context, message.getJSONObject("data"))) {
                 return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike processPush, this does not check for an empty trid. A missing trid is stored and
     * tracked as "".
     */
    public static void trackDelivery(Context context, JSONObject message, int notificationId) {
        int progressStage = SdkPreferences.getInstance(context).isPushDisabled() ? 1 : 0;
        if (progressStage == 1) {
            return;
        }
        try {
            final String trid = message.getJSONObject("data").optString("trid");
            long storeStatus = NotificationStore.getInstance(context).insertNotification(context, trid, message);
            if (storeStatus != -999L) {
                DeliveryTracker.track(context, trid, notificationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasTransactionId(JSONObject message) {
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
    public static boolean showPush(Context context, JSONObject message, int notificationId) {
        int progressStage = SdkPreferences.getInstance(context).isPushDisabled() ? 1 : 0;
        if (progressStage == 1) {
            return false;
        }
        try {
            JSONObject payload = message.getJSONObject("data");
            final String trid = payload.optString("trid");
            if (trid.isEmpty()) {
                return false;
            }
            long storeStatus = NotificationStore.getInstance(context).insertNotification(context, trid, message);
            if (storeStatus == -999L) {
                return true;
            } else if (displayNotification(context, payload)) {
                // Delivery is tracked only after a successful display.
                DeliveryTracker.track(context, trid, notificationId);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true once the notification or carousel has been handed off. Any exception gives
     * false.
     */
    private static boolean displayNotification(Context context, JSONObject payload) {
        try {
            final NotificationPayload notificationPayload = NotificationPayloadHelper.parsePayload(context, payload);
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = notificationPayload.getChannelId();
            // An empty or unknown channel id falls back to a default channel chosen by the sound
            // flag. With sound on it is "smtDefault" at high importance, otherwise
            // "smtDefaultCustom" at minimum importance.
            final boolean isChannelExist = NotificationChannelHelper.isChannelExists(notificationManager, channelId);
            if (isChannelExist) {
                channelId = notificationPayload.getChannelId();
            } else {
                boolean isDefaultId = notificationPayload.isSoundEnabled();
                channelId = NotificationChannelHelper.createDefaultChannel(context, isDefaultId);
            }
            final int priority = CommonUtils.getNotificationPriority();
            final JSONArray imageUrlArray = notificationPayload.getCarousel();
            if (imageUrlArray != null && imageUrlArray.length() > 0) {
                String addType = notificationPayload.getType();
                // A missing or empty type, or "Portrait" in any case, gives a portrait carousel.
                // Any other value gives a landscape one.
                if (addType == null || addType.isEmpty() || addType.equalsIgnoreCase("Portrait")) {
                    CarouselNotifier.showPortraitCarousel(context, channelId, notificationPayload);
                }else {
                    CarouselNotifier.showLandscapeCarousel(context, channelId, notificationPayload);
                }
            } else {
                Bitmap largeIcon = null;
                final PendingIntent mContentIntent = NotificationPayloadHelper.createPendingIntent(context, notificationPayload);
                final String icon = notificationPayload.getImage();
                // An empty image means no large icon is fetched.
                if (!icon.equalsIgnoreCase("")) {
                    // Downloads synchronously on the caller's thread. On failure the notification
                    // is still shown without an icon.
                    largeIcon = downloadBitmap(icon);
                }
                final NotificationConfig payloader = new NotificationConfig.Builder()
                        .setTitle(notificationPayload.getTitle())
                        .setMessage(notificationPayload.getMessage())
                        .setLargeIcon(largeIcon)
                        .setChannelId(channelId)
                        .setContentIntent(mContentIntent)
                        .setCustomPayload(notificationPayload.getCustomPayload())
                        .setSoundUri(notificationPayload.getSoundUri())
                        .setPriority(priority)
                        .setTrid(notificationPayload.getTrid())
                        .setActionButtons(notificationPayload.getActionButtons())
                        .build();
                final NotificationDisplayer notificationDisplayer = new NotificationDisplayer(context, payloader);
                notificationDisplayer.show(notificationManager);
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
}
