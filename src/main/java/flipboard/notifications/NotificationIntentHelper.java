package flipboard.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardUrlHandler;

/**
 * The system notifications of push messages: a tap opens the message's link through the URL
 * handler, which logs the push usage from extra_notification_usage and takes the notification away.
 */
public class NotificationIntentHelper {
    public static PendingIntent createContentIntent(Context context, NotificationMessage message, int id) {
        Bundle usage = new Bundle();
        usage.putString("service_msg_id", message.serviceMsgId);
        usage.putString("type", message.usage_event_type);
        usage.putString("flab_cell_id", message.flab_cell_id);
        usage.putString("flab_experiment_id", message.flab_experiment_id);
        usage.putLong("timeReceived", System.currentTimeMillis());
        Intent intent = new Intent(context, FlipboardUrlHandler.class)
                .setData(message.actionURL != null ? Uri.parse(message.actionURL) : null)
                .putExtra("extra_notification_usage", usage)
                .putExtra("extra_notification_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** id -1 means none. */
    public static void cancelNotification(Context context, int id) {
        if (id != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
    }
}
