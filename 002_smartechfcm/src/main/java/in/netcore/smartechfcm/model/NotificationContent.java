package in.netcore.smartechfcm.model;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable holder for one notification's fields. Nothing is validated, and every field is null or
 * false until its setter is called.
 */
public class NotificationContent {
    private String title;
    private String body;
    private String subtitle;
    private String imageUrl;
    private String iconUrl;
    private String clickAction;
    private String deepLink;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Fields are declared among the accessors. Their position has no effect on behaviour.
     */
    private String tag;

    private String category;
    private JSONObject customData;
    /**
     * getActions and getCustomData return the stored objects themselves, so callers that change
     * them change this content too.
     */
    private ArrayList<StringPair> actions;
    private Uri imageUri;
    private boolean ampEnabled;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The accessor is named isAmplified but reads the ampEnabled field.
     */
    public boolean isAmplified() {
        return ampEnabled;
    }

    public void setAmplified(boolean ampEnabled) {
        this.ampEnabled = ampEnabled;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * customArray and channelId are set only through their setters and default to null.
     */
    private JSONArray customArray;
    private String channelId;

    public JSONArray getCustomArray() {
        return customArray;
    }

    public void setCustomArray(JSONArray customArray) {
        this.customArray = customArray;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getClickAction() {
        return clickAction;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public ArrayList<StringPair> getActions() {
        return actions;
    }

    public void setActions(ArrayList<StringPair> actions) {
        this.actions = actions;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
