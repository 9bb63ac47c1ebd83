/*
 * Wraps Android notification channel and channel group management in static helpers that act only
 * from Android O, returning an empty id, false or null on older releases. createChannel maps an
 * SMTNotificationChannel onto a platform NotificationChannel. createDefaultChannel builds one of
 * two fixed fallback channels through createChannel and returns the id to post with.
 * createChannelGroup, createChannel and the two delete helpers catch every exception and print its
 * stack trace, so failures never reach the caller; isChannelExists, getChannels and
 * getChannelGroups have no such guard.
 */
package in.netcore.smartechfcm.pushnotification.channel;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import in.netcore.smartechfcm.R;
import in.netcore.smartechfcm.util.Utils;

import java.util.List;

public class NotificationChannelHelper {

    public static final String TAG = NotificationChannelHelper.class.getSimpleName();

    /**
     * Create a NotificationChannelGroup with the given ID and name.
     */
    public static void createChannelGroup(final Context cxt, final String groupID, final CharSequence groupName) {
        try {
            // Channels and groups exist only from Android O; on older releases this helper does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupID, groupName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a NotificationChannel from the given channel settings.
     */
    public static void createChannel(final Context cxt, final SMTNotificationChannel channelWrapper) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(channelWrapper.getChannelId(), channelWrapper.getChannelName(), channelWrapper.getImportance());
                // Description, sound and group are optional: each is applied only when non-empty,
                // leaving the platform default otherwise.
                if (Utils.isNotEmpty(channelWrapper.getChannelDescription())) {
                    notificationChannel.setDescription(channelWrapper.getChannelDescription());
                }
                if (Utils.isNotEmpty(channelWrapper.getNotificationSound())) {
                    // The sound name is looked up as a raw resource; if it cannot be resolved, a
                    // warning is logged and the channel keeps the default sound.
                    Uri sound = Utils.getRawResourceUri(cxt, channelWrapper.getNotificationSound());
                    if (sound != null) {
                        notificationChannel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    } else {
                        Log.w(TAG, cxt.getString(R.string.NC_ERROR_SOUND_NOT_FOUND));
                    }
                }
                if (Utils.isNotEmpty(channelWrapper.getChannelGroupId())) {
                    notificationChannel.setGroup(channelWrapper.getChannelGroupId());
                }
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete a NotificationChannelGroup.
     */
    public static void deleteChannelGroup(final Context cxt, final String groupID) {
        // Deleting a group through the platform also removes the channels assigned to it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.deleteNotificationChannelGroup(groupID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete a NotificationChannel.
     */
    public static void deleteChannel(final Context cxt, final String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.deleteNotificationChannel(channelId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fallback channel and returns its id: with hasSound true, "smtDefault" at
     * IMPORTANCE_HIGH; with false, "smtDefaultCustom" at IMPORTANCE_MIN. Below Android O no
     * channel is made and the empty string is returned.
     */
    public static String createDefaultChannel(final Context cxt, final boolean hasSound) {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (hasSound) {
                channelId = "smtDefault";
                final String channelName = "Smartech Default";
                final int importance = NotificationManager.IMPORTANCE_HIGH;
                final String channelDescription = "Smartech default notification configuration";
                // No sound name is given, so createChannel leaves the platform default sound on
                // this high-importance channel.
                final SMTNotificationChannel.Builder builderChannel = new SMTNotificationChannel.Builder(channelId, channelName, importance)
                        .setChannelDescription(channelDescription);
                final SMTNotificationChannel channel = builderChannel.build();
                NotificationChannelHelper.createChannel(cxt, channel);
            } else {
                channelId = "smtDefaultCustom";
                final String channelName = "Smartech Default Custom";
                // IMPORTANCE_MIN makes notifications posted here show only in the shade, without
                // sound or a status-bar icon.
                final int importance = NotificationManager.IMPORTANCE_MIN;
                final String channelDescription = "Smartech default custom notification configuration";
                final SMTNotificationChannel.Builder builderChannel = new SMTNotificationChannel.Builder(channelId, channelName, importance)
                        .setChannelDescription(channelDescription);
                final SMTNotificationChannel channel = builderChannel.build();
                NotificationChannelHelper.createChannel(cxt, channel);
            }
            // Reached on every call from Android O up, so the channel-not-found warning is logged
            // whichever default channel was made.
            Log.w(TAG, cxt.getString(R.string.NC_ERROR_CHANNEL_NOT_FOUND));
        }
        return channelId;
    }

    /**
     * Returns false for an empty id or below Android O without querying the manager; otherwise
     * true only if the platform has a channel with that id.
     */
    public static boolean isChannelExists(final NotificationManager notificationManager, final String channelId) {
        if (Utils.isNotEmpty(channelId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return notificationManager.getNotificationChannel(channelId) != null;
        } else {
            return false;
        }
    }

    /**
     * The app's notification channels, or null below Android O.
     */
    public static List<NotificationChannel> getChannels(final Context cxt) {
        // Unlike the create and delete helpers, this and getChannelGroups do not catch exceptions,
        // so a failure reaches the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
            return mNotificationManager.getNotificationChannels();
        }
        return null;
    }

    /**
     * The app's notification channel groups, or null below Android O.
     */
    public static List<NotificationChannelGroup> getChannelGroups(final Context cxt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
            return mNotificationManager.getNotificationChannelGroups();
        }
        return null;
    }
}
