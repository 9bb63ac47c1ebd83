/*
 * Holds what is needed to display one notification: the texts, icon, image, tap intent, priority,
 * channel, deep link and action pairs. A fluent Builder fills it in, and other code reads the
 * values straight from its public fields. build() passes the builder to the constructor, which
 * copies each field once.
 */
package in.netcore.smartechfcm.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

import in.netcore.smartechfcm.model.StringPair;

import java.util.ArrayList;

public class NotificationPayload {

    public Bitmap largeIcon = null;
    public PendingIntent contentIntent;
    public String title;
    public String message;
    public Uri imageUri;
    /**
     * Stays zero unless setPriority is called, because the builder's own field also starts at 0.
     */
    public int priority = 0;
    public String channelId;
    public String subText;
    public String deepLink;
    /**
     * Refers to the same list object that was passed to setActions, so later changes to that list
     * show up here.
     */
    public ArrayList<StringPair> actions;

    /**
     * Takes the builder's current values. Calling build() again after more setters yields a
     * separate payload with the new values, while earlier payloads keep their own.
     */
    public NotificationPayload(Builder builder) {
        this.largeIcon = builder.largeIcon;
        this.contentIntent = builder.contentIntent;
        this.title = builder.title;
        this.message = builder.message;
        this.imageUri = builder.imageUri;
        this.subText = builder.subText;
        this.priority = builder.priority;
        this.deepLink = builder.deepLink;
        this.channelId = builder.channelId;
        this.actions = builder.actions;
    }

    /**
     * Each setter returns the same builder so calls can be chained. Object fields that are never
     * set stay null.
     */
    public static class Builder {
        Bitmap largeIcon;
        PendingIntent contentIntent;
        String title;
        String message;
        Uri imageUri;
        int priority;
        String channelId;
        String subText;
        String deepLink;
        ArrayList<StringPair> actions;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setSubText(String subText) {
            this.subText = subText;
            return this;
        }

        public Builder setDeepLink(String deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public Builder setActions(ArrayList<StringPair> actions) {
            this.actions = actions;
            return this;
        }

        public NotificationPayload build() {
            return new NotificationPayload(this);
        }
    }
}
