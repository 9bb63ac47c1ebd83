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

    public static final String TAG = CarouselHelper.class.getSimpleName();

    public static void showSmartechCarousel(Context context, String campaignId, NotificationContent source) {

        CarouselNotification notificationBuilder = CarouselNotification.getInstance(context);
        // The builder is reused between pushes, so it is reset before filling to keep the previous
        // campaign's items and texts out of this one.
        notificationBuilder.reset()
                .setSmallIcon(Utils.getSmallIconId(context))
                .setLargeIcon(Utils.getLargeIconBitmap(context))
                .setColor(Smartech2.getPushIconColor(context));

        notificationBuilder.setTitle(source.getTitle())
                .setSource(source)
                .setSubText(source.getBody())
                .setContentText(source.getSubtitle())
                .setCarouselTitle(source.getTitle())
                .setCarouselContent(source.getSubtitle())
                .setSound(source.getImageUri())
                .setPayload(source.getIconUrl(), source.getDeepLink(), campaignId, source.getCustomData());

        JSONArray jsonArray = source.getCustomArray();

        try {

            // A null custom array throws here and lands in the catch. The notification is still
            // shown, just without items.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String url = jsonObject.optString("imgUrl");
                String title = jsonObject.optString("imgTitle");
                String description = jsonObject.optString("imgMsg");
                String deeplink = jsonObject.optString("imgDeeplink");
                // An item without its own deeplink falls back to the value also passed as the
                // first setPayload argument.
                deeplink = deeplink.equals("") ? source.getIconUrl() : deeplink;
                // The item id is its array position as a string, for example "0", "1", "2".
                CarouselItem item = new CarouselItem(String.valueOf(i), title, description, url, deeplink);
                // A non-empty type is what makes the builder count the item as having an image to
                // load, so an item without an image URL gets none.
                item.setType(url.isEmpty() ? "" : "IMAGE");
                notificationBuilder.addItem(item);

            }
        } catch (Exception e) {
            // A malformed element stops the loop, but the items added before it stay and are still
            // shown below.
            NCLogger.e(TAG, Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(TAG, "PendingIntent", Utils.getStackTrace(e)));
        }

        /* display carousel push notification */
        notificationBuilder.show(source.getClickAction());
    }

    /**
     * Same flow as showSmartechCarousel, for landscape payloads.
     */
    public static void showCarouselNotification(Context context, String campaignId, NotificationContent source) {

        // The singleton keeps the Context from its first creation, and reset() cancels any
        // carousel it has already posted.
        CarouselNotification notificationBuilder = CarouselNotification.getInstance(context);
        notificationBuilder.reset()
                .setSmallIcon(Utils.getSmallIconId(context))
                .setLargeIcon(Utils.getLargeIconBitmap(context))
                .setColor(Smartech2.getPushIconColor(context));

        notificationBuilder.setTitle(source.getTitle())
                .setSource(source)
                .setSubText(source.getBody())
                .setContentText(source.getSubtitle())
                .setCarouselTitle(source.getTitle())
                .setCarouselContent(source.getSubtitle())
                .setSound(source.getImageUri())
                .setPayload(source.getIconUrl(), source.getDeepLink(), campaignId, source.getCustomData());

        JSONArray jsonArray = source.getCustomArray();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String url = jsonObject.optString("imgUrl");
                String title = jsonObject.optString("imgTitle");
                String description = jsonObject.optString("imgMsg");
                String deeplink = jsonObject.optString("imgDeeplink");
                deeplink = deeplink.equals("") ? source.getIconUrl() : deeplink;
                CarouselItem item = new CarouselItem(String.valueOf(i), title, description, url, deeplink);
                item.setType(url.isEmpty() ? "" : "IMAGE");
                notificationBuilder.addItem(item);

            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, new ExceptionInfo(TAG, "PendingIntent", Utils.getStackTrace(e)));
        }

        /* display carousel push notification */
        notificationBuilder.show(source.getClickAction());
    }

}
