/*
 * Describes a notification channel's settings as an immutable value, made either through the
 * constructor or the nested Builder. The Builder takes the required id, name and importance up
 * front, collects the optional description, group id and sound through chainable setters, and
 * build copies them into a new instance.
 */
package `in`.netcore.smartechfcm.pushnotification.channel

/**
 * Settings of a notification channel
 */
data class SMTNotificationChannel(
    val channelId: String,
    val channelName: CharSequence,
    val importance: Int,
    val channelDescription: String?,
    val channelGroupId: String?,
    val notificationSound: String?
) {

    override fun toString(): String {
        return "SMTNotificationChannel(channelId=$channelId, channelName=$channelName, importance=$importance, channelDescription=$channelDescription, ChannelGroupId=$channelGroupId, notificationSound=$notificationSound)"
    }

    /**
     * Builder for [SMTNotificationChannel]
     */
    class Builder(
        private val channelId: String,
        private val channelName: CharSequence,
        private val importance: Int
    ) {
        /**
         * Unset optional fields reach the built channel as empty strings, never null; only the
         * direct constructor can give null for them.
         */
        private var channelDescription: String = ""
        private var channelGroupId: String = ""
        private var notificationSound: String = ""

        /**
         * Sets the optional description for a channel
         */
        fun setChannelDescription(channelDescription: String): Builder {
            this.channelDescription = channelDescription
            return this
        }

        /**
         * Sets the optional channelGroupId
         */
        fun setChannelGroupId(channelGroupId: String): Builder {
            this.channelGroupId = channelGroupId
            return this
        }

        /**
         * Sets the notification sound of the channel
         */
        fun setNotificationSound(notificationSound: String): Builder {
            this.notificationSound = notificationSound
            return this
        }

        /**
         * Builds the [SMTNotificationChannel]
         */
        fun build(): SMTNotificationChannel {
            // Each call makes a new instance from the current builder values, so setters called
            // afterwards affect only later builds.
            return SMTNotificationChannel(
                channelId,
                channelName,
                importance,
                channelDescription,
                channelGroupId,
                notificationSound
            )
        }
    }
}
