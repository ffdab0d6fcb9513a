package flipboard.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import flipboard.app.R;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.NotificationMessage;
import flipboard.notifications.NotificationIntentHelper;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.PushServiceManager;
import flipboard.service.User;
import flipboard.util.Log;

/**
 * The push service of this flavor, Google Cloud Messaging: the device's token is registered with
 * the server for the signed-in user, and messages (the JSON of a NotificationMessage under
 * "message") are shown as system notifications.
 */
public class GCMPushServiceManager extends PushServiceManager {
    static final Log log = Log.forName("gcm");
    private final Context context;

    public GCMPushServiceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onServiceMessageClicked() {
        log.info("push message opened");
    }

    @Override
    public void onUserChanged(final User oldUser, final User newUser) {
        final boolean unregister = oldUser != null && oldUser.hasValidUid() && !oldUser.uid.equals(newUser.uid);
        if (!unregister && !newUser.hasValidUid()) {
            return;
        }
        FlipboardManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = InstanceID.getInstance(context).getToken(FlipboardManager.sharedInstance.getConfigSettings().GoogleNotificationSenderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    if (unregister) {
                        FlapClient.getNetwork().unregisterNotificationToken(token).toBlocking().first();
                    }
                    if (newUser.hasValidUid()) {
                        FlapClient.getNetwork().registerNotificationToken(token).toBlocking().first();
                    }
                } catch (Exception e) {
                    log.warn("push token of user %s: %s", newUser.uid, e);
                }
            }
        });
    }

    /** Receives the push messages (declared in the manifest). */
    public static class MessageListener extends GcmListenerService {
        @Override
        public void onMessageReceived(String from, Bundle data) {
            NotificationMessage message = JsonSerializationWrapper.fromJson(data.getString("message"), NotificationMessage.class);
            User user = FlipboardManager.sharedInstance.currentUser;
            // Messages for another user, expired ones and those of muted people are dropped
            if (message == null || message.uid != null && !message.uid.equals(user.uid) || user.uid.equals(message.ignoreUid)
                    || message.expireAt > 0 && message.expireAt * 1000 < System.currentTimeMillis()
                    || message.isOfKnownType() && message.group.actor != null && message.group.actor.isMuted()) {
                log.info("push message dropped: %s", data);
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
}
