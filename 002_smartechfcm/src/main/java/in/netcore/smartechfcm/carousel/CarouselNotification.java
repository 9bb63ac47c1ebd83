package in.netcore.smartechfcm.carousel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.netcore.smartechfcm.R;
import in.netcore.smartechfcm.Smartech2;
import in.netcore.smartechfcm.notification.NotificationData;
import in.netcore.smartechfcm.model.NotificationContent;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.pushnotification.NotificationGenerator;
import in.netcore.smartechfcm.pushnotification.NotificationPayloadParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Singleton that renders a two-slot carousel into a notification's big content view. Every button
 * carries the parcelled CarouselState back through CarouselEventReceiver into handleAction. Icons,
 * currentIndex and priority are static, so they are shared by every use of the class.
 */
public class CarouselNotification {

    private String trid;
    private Context context;

    //Basic content elements
    private String title;
    private String contentText;
    private String subText;
    private String carouselTitle;
    private String carouselContent;
    private Uri sound;

    //Individual Carousel items
    private ArrayList<CarouselItem> items;

    //Latest carousel item details
    private String firstTitleText;
    private String firstDescriptionText;
    private String firstDeeplink;
    private Bitmap firstBitmap;

    private String secondTitleText;
    private String secondDescriptionText;
    private Bitmap secondBitmap;
    private String secondDeeplink;

    //Notification elements
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;
    /**
     * Every carousel is posted under this one id, so a new carousel replaces the previous one.
     * clearState cancels this id.
     */
    private int notificationId = 4555;
    private CarouselState state;
    private NotificationContent source;
    private static CarouselNotification instance;

    //For re-render state management for each image in carousel
    private static int currentIndex = 0;
    private CarouselItem firstItem;
    private CarouselItem secondItem;

    //Icon elements
    private static int smallIconResId = -1;
    private static Bitmap largeIcon;
    private static Bitmap placeholderIcon;
    private static Bitmap smallIcon;
    private static Bitmap defaultIcon;
    private int color;
    private boolean isImageAvailable = true;
    private String largeIconKey;
    private String placeholderIconKey;
    private String smallIconKey;

    //Payload elements used when tracking clicks
    private String customPayload;
    private String payloadDeeplink;
    private JSONObject pnMeta;
    private String channelId;
    private static int priority = 0;

    private CarouselNotification(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation. The default icon is decoded once, from the app icon, when the
     * instance is first made.
     */
    public static CarouselNotification getInstance(Context context) {
        if (instance == null) {
            synchronized (CarouselNotification.class) {
                if (instance == null) {
                    instance = new CarouselNotification(context);
                    defaultIcon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(Utils.getAppIcon(context)));
                }
            }
        }
        return instance;
    }

    /**
     * Resets the notification and state.
     *
     * @return holder object
     */
    CarouselNotification reset() {
        // clearState only acts once items exist, so the first reset has nothing to clear or
        // cancel.
        clearState();
        return this;
    }

    /**
     * Null items are logged and dropped. The list is created on the first add.
     */
    void addItem(CarouselItem carouselItem) {
        if (carouselItem != null) {

            if (items == null) {
                items = new ArrayList<>();
            }

            items.add(carouselItem);
        } else {
            NCLogger.w("Carousel", " Null carousel can't be added!");
        }
    }

    /**
     * Add the Notification title.
     * Title maps to the contentTitle of the notification builder.
     *
     * @param title to add to the notification carousel
     * @return holder object
     */
    CarouselNotification setTitle(String title) {
        if (title != null) {
            this.title = title;
        } else {
            NCLogger.w("Carousel", " Null parameter");
        }
        return this;
    }

    /**
     * Sets the notification source.
     *
     * @param source of the notification
     * @return holder object
     */
    CarouselNotification setSource(NotificationContent source) {
        this.source = source;
        return this;
    }

    /**
     * Add the Notification Content text.
     * Content Text maps to the contentText of the notification builder.
     *
     * @param contentText to add the notification carousel
     * @return holder object
     */
    CarouselNotification setContentText(String contentText) {
        if (contentText != null) {
            this.contentText = contentText;
        } else {
            NCLogger.w("Carousel", " Null parameter");
        }
        return this;
    }

    /**
     * Adds the sub text.
     * SubText maps to the sub text of the notification builder.
     *
     * @param subText to add to the notification carousel
     * @return holder object
     */
    CarouselNotification setSubText(String subText) {
        if (subText != null) {
            this.subText = subText;
        } else {
            NCLogger.w("Carousel", " Null parameter");
        }
        return this;
    }

    /**
     * Add the carousel content text.
     *
     * @param description to be added to the carousel
     * @return holder object
     */
    CarouselNotification setCarouselContent(String description) {
        if (description != null) {
            carouselContent = description;
        } else {
            NCLogger.w("Carousel", " Null parameter");
        }
        return this;
    }

    /**
     * Add the title of the carousel.
     *
     * @param carouselTitle to be added to the carousel
     * @return holder object
     */
    CarouselNotification setCarouselTitle(String carouselTitle) {
        if (carouselTitle != null) {
            this.carouselTitle = carouselTitle;
        } else {
            NCLogger.w("Carousel", " Null parameter");
        }
        return this;
    }

    /**
     * Add the small icon for the notification.
     *
     * @param smallIcon to be added to the notification
     * @return holder object
     */
    CarouselNotification setSmallIcon(int smallIcon) {
        // If decoding fails the bitmap stays null. A resource id of 0 is never stored, so
        // smallIconResId keeps -1 and prepareIcons picks a fallback.
        try {
            CarouselNotification.smallIcon = Utils.decodeBitmap(context, smallIcon);
        } catch (Exception e) {
            NCLogger.e("Carousel", Utils.getStackTrace(e));
            CarouselNotification.smallIcon = null;
        }

        if (smallIcon != 0) {
            CarouselNotification.smallIconResId = smallIcon;
        }

        return this;
    }

    /**
     * Add the large icon for the notification.
     *
     * @param largeIcon to be added to the notification
     * @return holder object
     */
    CarouselNotification setLargeIcon(Bitmap largeIcon) {
        try {
            CarouselNotification.largeIcon = largeIcon;
        } catch (Exception e) {
            NCLogger.e("Carousel", Utils.getStackTrace(e));
        }
        return this;
    }

    /**
     * Add the color for the notification.
     *
     * @param color to be added to the notification
     * @return holder object
     */
    CarouselNotification setColor(int color) {
        try {
            this.color = color;
        } catch (Exception e) {
            NCLogger.e("Carousel", Utils.getStackTrace(e));
        }
        return this;
    }

    public CarouselNotification setSound(Uri sound) {
        this.sound = sound;
        return this;
    }

    /**
     * These are read when a click comes back. payloadDeeplink is opened on a body tap (event 53),
     * customPayload is put into every launched intent, and channelId is the NotificationCompat
     * channel.
     */
    void setPayload(String payloadDeeplink, String customPayload, String channelId, JSONObject pnMeta) {
        this.payloadDeeplink = payloadDeeplink;
        this.customPayload = customPayload;
        this.channelId = channelId;
        this.pnMeta = pnMeta;
    }

    /**
     * Loads the item images, then displays the notification.
     */
    void show(String trid) {

        // Kept for click tracking in performClick.
        this.trid = trid;

        // With a null or empty item list nothing is posted.
        if (items != null && items.size() > 0) {

            int length = 0;
            boolean isNotEmpty = false;
            // Only items with a non-empty type are counted and handed to the loader. If none have
            // one, image loading is skipped and the image views are hidden.
            for (CarouselItem carouselItem : items) {
                if (!TextUtils.isEmpty(carouselItem.getType())) {
                    length++;
                    isNotEmpty = true;
                }
            }

            if (isNotEmpty) {
                CarouselLoader loader = new CarouselLoader(context, items, length, new CarouselLoader.OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        // Posting waits until the loader has finished.
                        postNotification();
                    }
                });
                loader.start();
            } else {
                isImageAvailable = false;
                postNotification();
            }
        }
    }

    /**
     * Drops items without an image URL, then chooses a plain notification for fewer than two items
     * or the carousel otherwise.
     */
    private void postNotification() {

        Iterator<CarouselItem> i = items.iterator();
        while (i.hasNext()) {
            CarouselItem carouselItem = i.next(); // must be called before you can call i.remove()
            if (carouselItem.getImageUrl() == null) {
                i.remove();
            }
        }

        int itemCount = items.size();

        // Zero or one remaining item is shown as an ordinary notification, with the single item's
        // image as the large icon.
        if (itemCount < 2) {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationData.NotificationDataBuilder builder = new NotificationData.NotificationDataBuilder();
            builder.setTitle(title)
                    .setMessage(contentText)
                    .setSubtitle(subText)
                    .setSoundUri(sound)
                    .setChannelId(channelId);

            if (itemCount > 0) {
                builder.setLargeIcon(loadBitmap(items.get(0)));
                source.setDeeplink(items.get(0).getDeeplink());
            }

            builder.setContentIntent(NotificationPayloadParser.createContentIntent(context, source));

            NotificationData data = builder.build();
            NotificationGenerator notificationGenerator = new NotificationGenerator(context, data);
            notificationGenerator.show(notificationManager);

        } else {
            // A new carousel always starts at the first item.
            currentIndex = 0;
            if (items != null && items.size() > 0) {
                if (items.size() == 1) {
                    bindItems(items.get(currentIndex), null);
                } else {
                    bindItems(items.get(currentIndex), items.get(currentIndex + 1));
                }
            }
        }

    }

    /**
     * A null argument leaves that slot's previous fields untouched. showNext and showPrevious pass
     * null for the second slot, so it keeps its earlier content. Empty placeholders make sure the
     * state never holds a null item.
     */
    private void bindItems(CarouselItem firstItem, CarouselItem secondItem) {

        if (this.firstItem == null) {
            this.firstItem = new CarouselItem();
        }

        if (this.secondItem == null) {
            this.secondItem = new CarouselItem();
        }

        /* create first item for bind of carousel */
        if (firstItem != null) {
            this.firstItem = firstItem;
            firstTitleText = firstItem.getTitle();
            firstDescriptionText = firstItem.getDescription();
            firstBitmap = loadBitmap(firstItem);
            firstDeeplink = firstItem.getDeeplink();
        }

        /* create second item for bind of carousel */
        if (secondItem != null) {
            this.secondItem = secondItem;
            secondTitleText = secondItem.getTitle();
            secondDescriptionText = secondItem.getDescription();
            secondBitmap = loadBitmap(secondItem);
            secondDeeplink = secondItem.getDeeplink();
        }

        buildNotification();
    }

    private void buildNotification() {

        if (items != null && items.size() > 0) {

            // When the id matches, only the index and the two items are updated. Texts and icon
            // keys keep the values captured when the state was created.
            if (state != null && state.notificationId == notificationId) {
                state.currentIndex = currentIndex;
                state.firstItem = this.firstItem;
                state.secondItem = this.secondItem;
            } else {
                state = createState();
            }

            //Resolves the icons and default texts
            prepareIcons();
            prepareDefaults();

            // Create a remote view from the package and set required components
            remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_landscape_carousel);

            setViewVisibilities(remoteViews);

            // Set the respective data on the remote views to render on screen.
            bindContent(remoteViews);

            //Set the click intents to the elements on the view.
            bindClickIntents(remoteViews);

            //Create a notification base.
            builder = new NotificationCompat.Builder(context, channelId);
            builder
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setSmallIcon(smallIconResId)
                    .setColor(color)
                    .setSound(sound)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setPriority(priority);

            // A blank subtext is left unset rather than shown empty.
            if (subText != null && !subText.trim().equals("")) {
                builder.setSubText(subText);
            }

            //Set the parent click action to open the payload deeplink
            Intent mainIntent = new Intent(context, CarouselEventReceiver.class);
            Bundle mainBundle = new Bundle();
            // 53 is the body-tap event in handleAction. Its request code differs from 49, 50 and
            // 51, so the PendingIntents don't replace one another. FLAG_UPDATE_CURRENT refreshes
            // the attached state.
            mainBundle.putInt("carouselItemClicked", 53);
            mainBundle.putParcelable("in.netcore.smartechfcm.CAROUSEL_SET_UP_KEY", state);
            mainIntent.putExtras(mainBundle);
            PendingIntent mainPendingIntent = PendingIntent.getBroadcast(context, 53, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(mainPendingIntent);

            //Posts the notification.
            Notification notification = builder.build();
            // The carousel layout is the expanded view. The collapsed view comes from the
            // builder's decorated style.
            notification.bigContentView = remoteViews;
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        } else {
            NCLogger.w("Carousel", " Empty item array or of length less than 2");
        }
    }

    /**
     * Returns null unless the item has both an image name and an image URL.
     */
    private Bitmap loadBitmap(CarouselItem item) {
        Bitmap bitmap = null;
        if (item != null && !TextUtils.isEmpty(item.getImageName()) && !TextUtils.isEmpty(item.getImageUrl())) {
            bitmap = BitmapUtils.loadBitmap(item.getImagePath(), item.getImageName());
        }
        return bitmap;
    }

    private void setViewVisibilities(RemoteViews remoteViews) {

        if (items.size() < 2) {
            remoteViews.setViewVisibility(R.id.ivArrowLeft, View.GONE);
            remoteViews.setViewVisibility(R.id.ivArrowRight, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.ivArrowLeft, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ivArrowRight, View.VISIBLE);
        }

        if (items.size() < 2) {
            remoteViews.setViewVisibility(R.id.llRightItemLayout, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.llRightItemLayout, View.VISIBLE);
        }

        if (TextUtils.isEmpty(carouselContent)) {
            remoteViews.setViewVisibility(R.id.tvCarouselContent, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.tvCarouselContent, View.VISIBLE);
        }

        if (TextUtils.isEmpty(carouselTitle)) {
            remoteViews.setViewVisibility(R.id.tvCarouselTitle, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.tvCarouselTitle, View.VISIBLE);
        }

        if (TextUtils.isEmpty(firstTitleText)) {
            remoteViews.setViewVisibility(R.id.tvTitleText, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.tvTitleText, View.VISIBLE);
        }

        if (TextUtils.isEmpty(firstDescriptionText)) {
            remoteViews.setViewVisibility(R.id.tvDescriptionText, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.tvDescriptionText, View.VISIBLE);
        }

        if (!isImageAvailable) {
            remoteViews.setViewVisibility(R.id.ivCarouselImage, View.GONE);
            remoteViews.setViewVisibility(R.id.ivImageLeft, View.GONE);
            remoteViews.setViewVisibility(R.id.ivImageRight, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.ivCarouselImage, View.VISIBLE);
        }
    }

    /**
     * With an empty title, the default large icon replaces the one prepareIcons just resolved.
     * Null carousel texts become "" before they go through fromHtml.
     */
    private void prepareDefaults() {

        if (TextUtils.isEmpty(title)) {
            setLargeIcon(BitmapUtils.getDefaultLargeIcon(context));
        }

        if (carouselTitle == null) {
            carouselTitle = "";
        }

        if (carouselContent == null) {
            carouselContent = "";
        }
    }

    /**
     * Resolves the default icons for the notification.
     */
    private void prepareIcons() {

        /*
        Falls back to the default icon for any icon that has not been set,
        resolving the default icon first if needed
         */
        if (defaultIcon != null) {

            if (largeIcon == null) {
                largeIcon = defaultIcon;
            }

            if (placeholderIcon == null) {
                placeholderIcon = defaultIcon;
            }

        } else {
            // Reached only when the decode in getInstance left the default icon null.
            defaultIcon = Utils.decodeBitmap(context, Utils.getAppIcon(context));

            //We hereby resolve the default large icon
            if (largeIcon == null) {
                largeIcon = defaultIcon;
            }

            if (placeholderIcon == null) {
                placeholderIcon = defaultIcon;
            }
        }


        //We resolve the small icon from the default one, or use the app icon resource.
        if (smallIconResId < 0) {
            smallIconResId = BitmapUtils.getDefaultSmallIconResId(context);
        }

        // Last resort if no default small icon resource was found: the application icon.
        if (smallIconResId < 0) {
            smallIconResId = context.getApplicationInfo().icon;
        }
    }

    /**
     * Binds the carousel image, the app icon and the texts to the views for display.
     *
     * @param remoteViews to attach the elements to
     */
    private void bindContent(RemoteViews remoteViews) {
        // With no bitmap, the image view keeps the layout's own content.
        if (firstBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.ivCarouselImage, firstBitmap);
        }
        if (secondBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.ivImageRight, secondBitmap);
        }

        // Only before Nougat does the layout show the large icon itself.
        if (!Utils.isNougatOrLater()) {
            remoteViews.setViewVisibility(R.id.ivCarouselAppIcon, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.ivCarouselAppIcon, largeIcon);
        }

        remoteViews.setTextViewText(R.id.tvCarouselTitle, Utils.fromHtml(carouselTitle));
        remoteViews.setTextViewText(R.id.tvCarouselContent, Utils.fromHtml(carouselContent));

        remoteViews.setTextViewText(R.id.tvTitleText, firstTitleText);
        remoteViews.setTextViewText(R.id.tvDescriptionText, firstDescriptionText);
    }

    /**
     * Binds the click intent
     *
     * @param remoteViews to bind the click events to
     */
    private void bindClickIntents(RemoteViews remoteViews) {

        //Set the next click action
        PendingIntent nextPendingIntent = createClickIntent(50);
        remoteViews.setOnClickPendingIntent(R.id.ivArrowRight, nextPendingIntent);

        //Set the previous click action
        PendingIntent prevPendingIntent = createClickIntent(49);
        remoteViews.setOnClickPendingIntent(R.id.ivArrowLeft, prevPendingIntent);

        //Open the current item
        PendingIntent flipPendingIntent = createClickIntent(51);
        remoteViews.setOnClickPendingIntent(R.id.llItemLayout, flipPendingIntent);

        //Open the second item
        remoteViews.setOnClickPendingIntent(R.id.llRightItemLayout, createClickIntent(52));
    }

    /**
     * Creates a pending intent and attaches the event to be processed and the current state
     *
     * @param eventId to be attached to the action intent
     * @return Pending Intent
     */
    private PendingIntent createClickIntent(int eventId) {
        Intent actionIntent = new Intent(context, CarouselEventReceiver.class);
        Bundle mBundle = new Bundle();
        mBundle.putInt("carouselItemClicked", eventId);
        mBundle.putParcelable("in.netcore.smartechfcm.CAROUSEL_SET_UP_KEY", state);
        actionIntent.putExtras(mBundle);
        return PendingIntent.getBroadcast(context,
                eventId,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); // PendingIntent attached
    }

    /**
     * Creates and saves the current state for the Carousel
     *
     * @return current state object
     */
    private CarouselState createState() {
        // Icons are saved first so their keys are included in the new state.
        saveIcons();

        return new CarouselState(items, title, contentText, subText, carouselTitle, carouselContent, notificationId, currentIndex, smallIconKey, smallIconResId, largeIconKey, placeholderIconKey, firstItem, secondItem, isImageAvailable);
    }

    /**
     * Saves the icons for later retrieval
     */
    private void saveIcons() {

        if (smallIcon != null) {
            smallIconKey = BitmapUtils.saveBitmap(context, smallIcon, "smallIconCarousel");
        }

        if (largeIcon != null) {
            largeIconKey = BitmapUtils.saveBitmap(context, largeIcon, "largeIconCarousel");
        }

        if (placeholderIcon != null) {
            placeholderIconKey = BitmapUtils.saveBitmap(context, placeholderIcon, "placeHolderIconCarousel");
        }
    }

    /**
     * Everything is reset only when items exist. The list is emptied in place, static icons are
     * dropped, and the posted carousel is cancelled.
     */
    private void clearState() {

        //Clears all the initiated elements
        if (items != null) {
            items.clear();

            smallIconResId = -1;

            isImageAvailable = true;

            smallIcon = null;
            smallIconKey = null;

            largeIcon = null;

            placeholderIconKey = null;
            placeholderIcon = null;

            contentText = null;
            title = null;
            subText = null;
            carouselContent = null;
            carouselTitle = null;

            //Cancels any active notification
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    /* restores the carousel state before performing the click action like
     * swipe left or right or item and payload clicks */
    void handleAction(int actionId, CarouselState carouselState) {

        // restore all the variables from carousel state
        restoreState(carouselState);

        // perform the operation for the clicked button or item
        switch (actionId) {
            case 50:
                showNext();
                break;

            case 49:
                showPrevious();
                break;

            case 51:
                openFirstItem();
                break;

            case 52:
                openSecondItem();
                break;

            case 53:
                openPayloadDeeplink();
                break;
        }
    }

    /* restore all the variables from carousel state */
    private void restoreState(CarouselState restoringState) {

        // Check for an already existing state object
        if (state == null) {
            // If there is no state yet, capture the attributes from the given state
            this.items = restoringState.items;
            this.title = restoringState.title;
            this.contentText = restoringState.contentText;
            this.subText = restoringState.subText;
            this.carouselTitle = restoringState.carouselTitle;
            this.carouselContent = restoringState.carouselContent;
            this.notificationId = restoringState.notificationId;
            this.currentIndex = restoringState.currentIndex;
            this.smallIconResId = restoringState.smallIconResId;
            this.smallIconKey = restoringState.smallIconKey;
            this.largeIconKey = restoringState.largeIconKey;
            this.placeholderIconKey = restoringState.placeholderIconKey;
            this.firstItem = restoringState.firstItem;
            this.secondItem = restoringState.secondItem;
            this.isImageAvailable = restoringState.isImageAvailable;
            loadRestoredBitmaps();

            // Check if the given state belongs to the current notification
        } else if (this.notificationId != restoringState.notificationId) {
            //If this is not matching clear and resolve the indicated state
            this.state = null;
            restoreState(restoringState);
        }
    }

    /* loads the bitmaps for the images stored in the state to be re-rendered */
    private void loadRestoredBitmaps() {

        // small icon
        if (smallIconKey != null) {
            smallIcon = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(Utils.getSmallIconId(context)));
        }

        // large icon
        if (largeIconKey != null) {
            largeIcon = Utils.getLargeIconBitmap(context);
        }

        // placeholder icon
        if (placeholderIconKey != null) {
            placeholderIcon = Utils.getLargeIconBitmap(context);
        }
    }

    private void openSecondItem() {
        performClick(secondDeeplink);
    }

    private void openFirstItem() {
        performClick(firstDeeplink);
    }

    /* on click of the notification body */
    private void openPayloadDeeplink() {
        try {
            performClick(payloadDeeplink);
            clearState();
        } catch (Exception e) {
            // Failures are logged so a broken click doesn't propagate to the receiver.
            NCLogger.e("Carousel", Utils.getStackTrace(e));
        }
    }

    /* tracks the click, opens the deeplink and clears the state */
    private void performClick(String deeplink) {
        // The click is tracked before navigation, and clearing comes last because it cancels the
        // notification.
        Smartech2.handleNotificationClick(context, pnMeta, trid, deeplink, customPayload);
        openDeeplink(deeplink);
        clearState();
    }

    /* new intent generated for deeplink landing of items in carousel */
    private void openDeeplink(String deeplink) {

        try {

            // A blank deeplink opens the app instead. A null one throws and reaches the same
            // fallback through the catch.
            if (!deeplink.trim().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deeplink));
                Intent intentWithPayload = attachPayload(intent, customPayload, deeplink);
                context.startActivity(intentWithPayload);
            } else {
                launchApp(context, deeplink);
            }

        } catch (Exception e) {
            // If the view intent can't be started, the app's launch intent is used instead.
            launchApp(context, deeplink);
        }
    }

    /**
     * NEW_TASK is required because the context may not be an Activity. A null intent is returned
     * unchanged.
     */
    private Intent attachPayload(Intent intent, String customPayload, String deeplink) {

        try {
            Bundle bundle = new Bundle();
            bundle.putString("customPayload", customPayload);
            bundle.putString("deeplink", deeplink);

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
            }
        } catch (Exception e) {
            NCLogger.e("Carousel", Utils.getStackTrace(e));
        }
        return intent;
    }

    private void launchApp(Context context, String deeplink) {

        try {
            // getLaunchIntentForPackage can return null. startActivity then throws and the error
            // is only logged.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            Intent intentWithPayload = attachPayload(intent, customPayload, deeplink);
            context.startActivity(intentWithPayload);

        } catch (Exception e) {
            NCLogger.e("Carousel", Utils.getStackTrace(e));
        }
    }

    /* performs the operations of left arrow on the carousel on tapping */
    private void showPrevious() {

        // Wraps from the first item to the last, for example index 0 of 3 items becomes 2. It is
        // skipped if the index is outside the current list.
        if (items != null && items.size() > currentIndex) {

            if (currentIndex == 0) {
                currentIndex = items.size() - 1;
            } else {
                currentIndex--;
            }

            bindItems(items.get(currentIndex), null);
        }
    }

    /* performs the operations of right arrow on the carousel on tapping */
    private void showNext() {

        // Wraps from the last item to the first, for example index 2 of 3 items becomes 0. Only
        // the first slot is rebound.
        if (items != null && items.size() > currentIndex) {
            if (items.size() > currentIndex) {

                if (currentIndex == items.size() - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }

                bindItems(items.get(currentIndex), null);
            }
        }
    }
}
