package in.netcore.smartechfcm.pushnotification.channel;

import android.content.Context;

public class SmtNotificationChannel {

    /**
     * Keeps the caller's Context reference for as long as this object lives.
     */
    private Context context;
    private String channelId;
    private CharSequence channelName;
    private String channelDescription;
    private String channelGroupId;
    private String notificationSound;
    private int importance;

    /**
     * Copies every builder field as is and checks nothing, so a null ID, name, description, group
     * or sound passes straight through. The constructor is public, so a builder can also be passed
     * in directly instead of calling build().
     */
    public SmtNotificationChannel(Builder builder) {
        context = builder.context;
        channelId = builder.channelId;
        channelName = builder.channelName;
        channelDescription = builder.channelDescription;
        importance = builder.importance;
        channelGroupId = builder.channelGroupId;
        notificationSound = builder.notificationSound;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Every getter except getContext is package-private, so only code in this package can read the
     * channel settings back.
     */
    String getChannelId() {
        return channelId;
    }

    CharSequence getChannelName() {
        return channelName;
    }

    String getChannelDescription() {
        return channelDescription;
    }

    int getImportance() {
        return importance;
    }

    String getChannelGroupId() {
        return channelGroupId;
    }

    String getNotificationSound() {
        return notificationSound;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and importance is quoted like a string, e.g.
        // importance='3'.
        return "SmtNotificationChannel{" +
                "channelId=" + channelId +
                ", channelName='" + channelName + '\'' +
                ", importance='" + importance + '\'' +
                ", channelDescription=" + channelDescription +
                ", ChannelGroupId='" + channelGroupId + '\'' +
                ", notificationSound='" + notificationSound + '\'' +
                '}';
    }

    /**
     * Description, group ID and sound stay null until their setters run; context, ID, name and
     * importance come from the constructor.
     */
    public static class Builder {

        Context context;
        String channelId;
        CharSequence channelName;
        int importance;
        String channelDescription;
        String channelGroupId;
        String notificationSound;

        /**
         * @param context     The {@link Context}
         * @param channelId   The unique ID(String) for notificationChannel
         * @param channelName The CharSequence for notificationChannel
         * @param importance  The notificationChannel importance level
         */
        public Builder(Context context, String channelId, CharSequence channelName, int importance) {
            this.context = context;
            this.channelId = channelId;
            this.channelName = channelName;
            this.importance = importance;
        }

        /**
         * @param context sets the context
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * @param channelId sets the channelId
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * @param channelName sets the channelName
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setChannelName(CharSequence channelName) {
            this.channelName = channelName;
            return this;
        }

        /**
         * @param channelDescription sets the channelDescription
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setChannelDescription(String channelDescription) {
            this.channelDescription = channelDescription;
            return this;
        }

        /**
         * @param importance sets the importance
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        /**
         * @param channelGroupId set the channelGroupId
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setChannelGroupId(String channelGroupId) {
            this.channelGroupId = channelGroupId;
            return this;
        }

        /**
         * @param notificationSound set the notificationSound
         * @return Instance of this object
         * @see Builder(Context, String, CharSequence, int)
         */
        public Builder setNotificationSound(String notificationSound) {
            this.notificationSound = notificationSound;
            return this;
        }

        /**
         * This method used to build {@link SmtNotificationChannel}
         *
         * @return A object of {@link SmtNotificationChannel}
         */
        public SmtNotificationChannel build() {
            // Each call makes a new channel from the builder's current values, so setters called
            // after build() leave channels already built unchanged, and one builder can produce
            // several variants.
            return new SmtNotificationChannel(this);
        }

    }
}
