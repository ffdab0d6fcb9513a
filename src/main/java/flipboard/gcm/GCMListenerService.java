package flipboard.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import flipboard.app.R;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.NotificationMessage;
import flipboard.notifications.NotificationIntentHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

/**
 * Receives the push messages of GCM (declared in the manifest): the JSON of a NotificationMessage
 * under "message", shown as a system notification whose tap opens the message's link.
 */
public class GCMListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        NotificationMessage message = JsonSerializationWrapper.fromJson(data.getString("message"), NotificationMessage.class);
        User user = FlipboardManager.sharedInstance.currentUser;
        // Messages for another user, expired ones and those of muted people are dropped
        if (message == null || message.uid != null && !message.uid.equals(user.uid) || user.uid.equals(message.ignoreUid)
                || message.expireAt > 0 && message.expireAt * 1000 < System.currentTimeMillis()
                || message.isOfKnownType() && message.group.actor != null && message.group.actor.isMuted()) {
            GCMPushServiceManager.log.info("push message dropped: %s", data);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("push", message.getContentTitle(this), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = (int) System.currentTimeMillis();
        manager.notify(id, new NotificationCompat.Builder(this, "push")
                .setSmallIcon(R.drawable.fl_widget_icon_flip_caret_only)
                .setContentTitle(message.getContentTitle(this))
                .setContentText(message.getContentText(this))
                .setContentIntent(NotificationIntentHelper.createContentIntent(this, message, id))
                .setAutoCancel(true)
                .build());
    }
}
