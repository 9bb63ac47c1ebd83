/*
 * Turns a prepared NotificationData into a posted system notification. NotificationHandler builds
 * the data on a background thread after downloading the image, then calls show once. The optional
 * NotificationContent is used only to fill the action-button intents, so an instance made with the
 * two-argument constructor posts a notification without buttons.
 */
package in.netcore.smartechfcm.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import in.netcore.smartechfcm.Smartech2;
import in.netcore.smartechfcm.StateListener;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.model.NotificationContent;
import in.netcore.smartechfcm.model.StringPair;
import in.netcore.smartechfcm.notification.NotificationData;

/**
 * Builds and posts one plain notification from its NotificationData: the large icon is also shown
 * as a big picture, and each action button is a broadcast to StateListener that carries the push's
 * trid, custom payload and pnMeta from its content.
 */
public class NotificationGenerator {

    private Context context;
    private NotificationData data;
    /**
     * May be null. When it is null, the action-button loop in show is skipped even if data has
     * buttons.
     */
    private NotificationContent content;

    public NotificationGenerator(Context context, NotificationData data) {
        this(context, data, null);
    }

    NotificationGenerator(Context context, NotificationData data, NotificationContent content) {
        this.context = context;
        this.data = data;
        this.content = content;
    }

    public void show(NotificationManager notificationManager) {
        // Each call draws a new random id, so every push becomes a separate notification. The same
        // id is also passed to each button as its pushid extra.
        int notificationId = Utils.randomId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, data.channelId)
                .setSmallIcon(Utils.getSmallIconId(context))
                .setColor(Smartech2.getPushIconColor(context))
                .setContentTitle(Utils.fromHtml(data.title))
                .setContentText(Utils.fromHtml(data.message))
                .setContentIntent(data.contentIntent)
                .setSound(data.soundUri)
                .setPriority(data.priority)
                .setAutoCancel(true);

        if (Utils.isNotEmpty(data.subtitle)) {
            builder.setSubText(Utils.fromHtml(data.subtitle));
        }

        if (data.largeIcon != null) {
            builder.setLargeIcon(data.largeIcon)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(data.largeIcon));
        }

        // Each button's intent has no action set; its name travels as the "action" extra instead.
        if (data.actionButtons != null && content != null) {
            for (int i = 0; i < data.actionButtons.size(); i++) {
                StringPair actionButton = data.actionButtons.get(i);
                Intent intent = new Intent(context, StateListener.class);
                intent.putExtra("action", actionButton.getKey());
                intent.putExtra("pushid", notificationId);
                intent.putExtra("deeplink", actionButton.getValue());
                intent.putExtra("trid", content.getTrid());
                intent.putExtra("customPayload", content.getCustomPayload());
                if (content.getPnMeta() != null) {
                    intent.putExtra(Keys.pnMetaKey, content.getPnMeta().toString());
                }
                // Request codes id+1, id+2, and so on keep each button's PendingIntent apart from
                // its siblings. With equal codes, FLAG_UPDATE_CURRENT would replace the earlier
                // buttons' extras with the last one's. For id 100 and two buttons, the codes are
                // 101 and 102.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId + i + 1,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Icon 0 gives a text-only action, labelled with the action name.
                builder.addAction(0, actionButton.getKey(), pendingIntent);
            }
        }

        notificationManager.notify(notificationId, builder.build());
    }
}
