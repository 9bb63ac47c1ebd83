/*
 * Holds one carousel entry's text, image URL and deeplink, plus the type and the saved-image
 * location filled in later through setters. It is Parcelable so that it can travel inside
 * CarouselState in notification intents.
 */
package in.netcore.smartechfcm.carousel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One carousel entry. imagePath and imageName are set once CarouselLoader has saved its image.
 */
public class CarouselItem implements Parcelable {
    /**
     * The only public field, and it has no getter. The no-argument constructor leaves every field
     * null.
     */
    public String id;
    private String title;
    private String description;
    private String imageUrl;
    private String deeplink;
    private String type;
    private String imagePath;
    private String imageName;

    public CarouselItem() {
    }

    /**
     * type, imagePath and imageName stay null until their setters run.
     */
    public CarouselItem(String id, String title, String description, String imageUrl, String deeplink) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.deeplink = deeplink;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding or reordering a
     * field means changing both methods, or every later field is read into the wrong slot.
     */
    protected CarouselItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        deeplink = in.readString();
        type = in.readString();
        imagePath = in.readString();
        imageName = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(deeplink);
        dest.writeString(type);
        dest.writeString(imagePath);
        dest.writeString(imageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild items, for example through
     * createTypedArrayList and readParcelable in CarouselState.
     */
    public static final Creator<CarouselItem> CREATOR = new Creator<CarouselItem>() {
        @Override
        public CarouselItem createFromParcel(Parcel in) {
            return new CarouselItem(in);
        }

        @Override
        public CarouselItem[] newArray(int size) {
            return new CarouselItem[size];
        }
    };
}
