/*
 * Carries what is needed to show one notification and is filled in through the nested builder.
 * Each setter stores one value and returns the builder so calls can chain, and build copies every
 * builder field into a new NotificationData. The fields stay public and can still be changed after
 * construction.
 */
package in.netcore.smartechfcm.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

import in.netcore.smartechfcm.model.StringPair;

import java.util.ArrayList;

public class NotificationData {

    public Bitmap largeIcon = null;
    public Uri soundUri;
    public PendingIntent contentIntent;
    /**
     * Stays 0 when the builder's setPriority is never called.
     */
    public int priority = 0;
    public String deepLink, channelId, title, subtitle, imageUrl, message;

    /**
     * Copies references, not contents: the actionButtons list, the Bitmap and the PendingIntent
     * are shared with the builder, so a later change to the list shows up in both.
     */
    public NotificationData(NotificationDataBuilder builder) {
        this.largeIcon = builder.largeIcon;
        this.contentIntent = builder.contentIntent;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.message = builder.message;
        this.soundUri = builder.soundUri;
        this.channelId = builder.channelId;
        this.priority = builder.priority;
        this.imageUrl = builder.imageUrl;
        this.deepLink = builder.deepLink;
        this.actionButtons = builder.actionButtons;
    }

    public ArrayList<StringPair> actionButtons;

    /**
     * build can be called more than once; each result takes the values set at that moment.
     */
    public static class NotificationDataBuilder {

        public NotificationDataBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationDataBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public NotificationDataBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public NotificationDataBuilder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public NotificationDataBuilder setSoundUri(Uri soundUri) {
            this.soundUri = soundUri;
            return this;
        }

        public NotificationDataBuilder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public NotificationDataBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public NotificationDataBuilder setDeepLink(String deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public NotificationDataBuilder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public NotificationDataBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public NotificationDataBuilder setActionButtons(ArrayList<StringPair> actionButtons) {
            this.actionButtons = actionButtons;
            return this;
        }

        /**
         * Fields that are never set stay null in the built object.
         */
        Bitmap largeIcon = null;
        Uri soundUri;
        PendingIntent contentIntent;
        int priority = 0;
        String deepLink, channelId, title, subtitle, imageUrl, message;

        ArrayList<StringPair> actionButtons;


        public NotificationData build() {
            return new NotificationData(this);
        }
    }
}
