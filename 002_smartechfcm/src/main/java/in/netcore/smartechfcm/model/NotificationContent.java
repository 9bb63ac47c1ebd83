/*
 * Holds the parts of one push notification as plain mutable fields: text such as title, subtitle
 * and message, links and ids, carousel data, a sound Uri, action pairs and the raw pnMeta JSON.
 * Each getter returns the field as stored, and each setter replaces it without checks, so any
 * object field may be null. amplified stays false until setAmplified(true) is called. No copies
 * are made, so the JSON objects, the list and the Uri held here are the same objects the caller
 * passed in.
 */
package in.netcore.smartechfcm.model;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationContent {
    private String title;
    private String subtitle;
    private String message;
    private String imageUrl;
    private String deeplink;
    private String trid;
    private String customPayload;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Like the other text fields, it starts as null until setTag is called.
     */
    private String tag;

    private String carouselType;
    private JSONObject pnMeta;
    /**
     * getActions and getPnMeta return the stored objects themselves, so callers that change
     * them change this content too.
     */
    private ArrayList<StringPair> actions;
    private Uri soundUri;
    private boolean amplified;

    public String getCarouselType() {
        return carouselType;
    }

    public void setCarouselType(String carouselType) {
        this.carouselType = carouselType;
    }

    public boolean isAmplified() {
        return amplified;
    }

    public void setAmplified(boolean amplified) {
        this.amplified = amplified;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * carousel and channelId are set only through their setters and default to null.
     */
    private JSONArray carousel;
    private String channelId;

    /**
     * Returns the stored array itself, so edits made through it change this content as well.
     */
    public JSONArray getCarousel() {
        return carousel;
    }

    /**
     * Keeps the caller's array rather than a copy, so later changes the caller makes to it show up
     * here.
     */
    public void setCarousel(JSONArray carousel) {
        this.carousel = carousel;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    public void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getTrid() {
        return trid;
    }

    public void setTrid(String trid) {
        this.trid = trid;
    }

    public String getCustomPayload() {
        return customPayload;
    }

    public void setCustomPayload(String customPayload) {
        this.customPayload = customPayload;
    }

    public ArrayList<StringPair> getActions() {
        return actions;
    }

    /**
     * Stores the caller's list itself; a null list is accepted, and getActions then returns null.
     */
    public void setActions(ArrayList<StringPair> actions) {
        this.actions = actions;
    }

    public JSONObject getPnMeta() {
        return pnMeta;
    }

    public void setPnMeta(JSONObject pnMeta) {
        this.pnMeta = pnMeta;
    }
}
