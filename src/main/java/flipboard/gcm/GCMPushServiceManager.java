package flipboard.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.PushServiceManager;
import flipboard.service.User;
import flipboard.util.Log;

/**
 * The push service of this flavor, Google Cloud Messaging: the device's token is registered with
 * the server for the signed-in user; GCMListenerService shows the messages.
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
}
