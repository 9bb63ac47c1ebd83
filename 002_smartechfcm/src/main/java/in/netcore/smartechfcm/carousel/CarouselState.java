/*
 * Bundles everything needed to draw a carousel notification into one Parcelable: the item list,
 * its texts, a notification id, a current index, icon references, two separate items and an image
 * flag. CarouselEventReceiver reads it back from a click intent and passes it to
 * CarouselNotification. All fields are public and mutable, and the parcel format is defined by the
 * matching write and read order below.
 */
package in.netcore.smartechfcm.carousel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What a carousel notification shows, carried in each of its intents so that a click can redraw or
 * open it after the process has restarted.
 */
public class CarouselState implements Parcelable {
    public ArrayList<CarouselItem> items;
    public String title;
    public String contentText;
    public String subText;
    public String carouselTitle;
    public String carouselContent;
    public int notificationId;
    public int currentIndex;
    public String smallIconKey;
    public int smallIconResId;
    public String largeIconKey;
    public String placeholderIconKey;
    public CarouselItem firstItem;
    public CarouselItem secondItem;
    public boolean isImageAvailable;

    public CarouselState(ArrayList<CarouselItem> items, String title, String contentText, String subText,
                         String carouselTitle, String carouselContent, int notificationId, int currentIndex,
                         String smallIconKey, int smallIconResId, String largeIconKey, String placeholderIconKey,
                         CarouselItem firstItem, CarouselItem secondItem, boolean isImageAvailable) {
        // The list reference is stored as given, so later changes to the caller's list also appear
        // in this state.
        this.items = items;
        this.title = title;
        this.contentText = contentText;
        this.subText = subText;
        this.carouselTitle = carouselTitle;
        this.carouselContent = carouselContent;
        this.notificationId = notificationId;
        this.currentIndex = currentIndex;
        this.smallIconKey = smallIconKey;
        this.smallIconResId = smallIconResId;
        this.largeIconKey = largeIconKey;
        this.placeholderIconKey = placeholderIconKey;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
        this.isImageAvailable = isImageAvailable;
    }

    /**
     * Must read in the same order and types as writeToParcel. Example: isImageAvailable is written
     * as one byte, 1 for true, and any non-zero byte reads back as true.
     */
    protected CarouselState(Parcel in) {
        // Returns null if items was null when written.
        items = in.createTypedArrayList(CarouselItem.CREATOR);
        title = in.readString();
        contentText = in.readString();
        subText = in.readString();
        carouselTitle = in.readString();
        carouselContent = in.readString();
        notificationId = in.readInt();
        currentIndex = in.readInt();
        smallIconKey = in.readString();
        smallIconResId = in.readInt();
        largeIconKey = in.readString();
        placeholderIconKey = in.readString();
        // readParcelable returns null when null was written, so firstItem and secondItem may be
        // null after a round trip.
        firstItem = in.readParcelable(CarouselItem.class.getClassLoader());
        secondItem = in.readParcelable(CarouselItem.class.getClassLoader());
        isImageAvailable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList omits each item's class name, which is why the reader passes
        // CarouselItem.CREATOR explicitly.
        dest.writeTypedList(items);
        dest.writeString(title);
        dest.writeString(contentText);
        dest.writeString(subText);
        dest.writeString(carouselTitle);
        dest.writeString(carouselContent);
        dest.writeInt(notificationId);
        dest.writeInt(currentIndex);
        dest.writeString(smallIconKey);
        dest.writeInt(smallIconResId);
        dest.writeString(largeIconKey);
        dest.writeString(placeholderIconKey);
        dest.writeParcelable(firstItem, flags);
        dest.writeParcelable(secondItem, flags);
        dest.writeByte((byte) (isImageAvailable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getParcelable in CarouselEventReceiver rebuilds the state through this CREATOR.
     */
    public static final Creator<CarouselState> CREATOR = new Creator<CarouselState>() {
        @Override
        public CarouselState createFromParcel(Parcel in) {
            return new CarouselState(in);
        }

        @Override
        public CarouselState[] newArray(int size) {
            return new CarouselState[size];
        }
    };
}
