/*
 * Fills the shared CarouselNotification singleton from a parsed push and displays it as a
 * carousel. Both methods run the same steps: reset the singleton, set icons, texts, sound and
 * click payload, turn each carousel JSON entry into a CarouselItem, then call show with the push's
 * trid. Since the builder is one shared object, each call drops the previous carousel's items and
 * cancels its notification. show loads the images for items that have one, and if fewer than two
 * items remain it posts a plain notification instead of a carousel.
 */
package in.netcore.smartechfcm.carousel;

import android.content.Context;

import in.netcore.smartechfcm.Smartech2;
import in.netcore.smartechfcm.model.NotificationContent;
import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a carousel push from a NotificationContent. Portrait and landscape payloads both fill the
 * CarouselNotification singleton.
 */
public class CarouselHelper {

    /**
     * Used as the log tag and as the source name in the exception reports sent below.
     */
    public static final String TAG = CarouselHelper.class.getSimpleName();

    public static void showPortraitCarousel(Context context, String channelId, NotificationContent source) {

        CarouselNotification notificationBuilder = CarouselNotification.getInstance(context);
        // reset must come before the setters: it clears the items, texts and icons left by the
        // last carousel, so new items don't get added to old ones.
        notificationBuilder.reset()
                .setSmallIcon(Utils.getSmallIconId(context))
                .setLargeIcon(Utils.getLargeIconBitmap(context))
                .setColor(Smartech2.getPushIconColor(context));

        // The text setters skip null values, and since reset cleared them, a missing field stays
        // null.
        notificationBuilder.setTitle(source.getTitle())
                .setSource(source)
                .setSubText(source.getSubtitle())
                .setContentText(source.getMessage())
                .setCarouselTitle(source.getTitle())
                .setCarouselContent(source.getMessage())
                .setSound(source.getSoundUri())
                .setPayload(source.getDeeplink(), source.getCustomPayload(), channelId, source.getPnMeta());

        // If the array is null, or an entry is not a JSON object, the exception is caught below
        // rather than thrown.
        JSONArray jsonArray = source.getCarousel();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // optString returns "" for a missing key, so none of these strings is null.
                String url = jsonObject.optString("imgUrl");
                String title = jsonObject.optString("imgTitle");
                String description = jsonObject.optString("imgMsg");
                String deeplink = jsonObject.optString("imgDeeplink");
                // An entry without imgDeeplink falls back to the push's main deeplink, so tapping
                // that item opens the same page as tapping the notification body.
                deeplink = deeplink.equals("") ? source.getDeeplink() : deeplink;
                // The id is the item's position as text, e.g. the third entry gets "2".
                CarouselItem item = new CarouselItem(String.valueOf(i), title, description, url, deeplink);
                // A non-empty type is what makes the builder count the item as having an image to
                // load, so an item without an image URL gets none.
                item.setType(url.isEmpty() ? "" : "IMAGE");
                notificationBuilder.addItem(item);

            }
        } catch (Exception e) {
            // A failure stops the loop, but items added before it are kept and the notification is
            // still shown with them.
            NCLogger.e(TAG, Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(TAG, "PendingIntent", Utils.getStackTrace(e)));
        }

        /* display carousel push notification */
        notificationBuilder.show(source.getTrid());
    }

    /**
     * Same flow as showPortraitCarousel, for landscape payloads.
     */
    public static void showLandscapeCarousel(Context context, String channelId, NotificationContent source) {

        CarouselNotification notificationBuilder = CarouselNotification.getInstance(context);
        notificationBuilder.reset()
                .setSmallIcon(Utils.getSmallIconId(context))
                .setLargeIcon(Utils.getLargeIconBitmap(context))
                .setColor(Smartech2.getPushIconColor(context));

        notificationBuilder.setTitle(source.getTitle())
                .setSource(source)
                .setSubText(source.getSubtitle())
                .setContentText(source.getMessage())
                .setCarouselTitle(source.getTitle())
                .setCarouselContent(source.getMessage())
                .setSound(source.getSoundUri())
                .setPayload(source.getDeeplink(), source.getCustomPayload(), channelId, source.getPnMeta());

        JSONArray jsonArray = source.getCarousel();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String url = jsonObject.optString("imgUrl");
                String title = jsonObject.optString("imgTitle");
                String description = jsonObject.optString("imgMsg");
                String deeplink = jsonObject.optString("imgDeeplink");
                // Same fallback as in the portrait flow: an empty item deeplink takes the push's
                // main deeplink.
                deeplink = deeplink.equals("") ? source.getDeeplink() : deeplink;
                CarouselItem item = new CarouselItem(String.valueOf(i), title, description, url, deeplink);
                item.setType(url.isEmpty() ? "" : "IMAGE");
                notificationBuilder.addItem(item);

            }
        } catch (Exception e) {
            // As in the portrait flow, items added before the error are still shown.
            NCLogger.e(TAG, Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(TAG, "PendingIntent", Utils.getStackTrace(e)));
        }

        /* display carousel push notification */
        notificationBuilder.show(source.getTrid());
    }

}
