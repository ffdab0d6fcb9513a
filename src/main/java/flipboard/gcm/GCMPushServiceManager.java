package flipboard.gcm;

import android.content.Context;

import flipboard.service.PushServiceManager;
import flipboard.util.Log;

/** The push service of this flavor, Google Cloud Messaging. */
public class GCMPushServiceManager extends PushServiceManager {
    static final Log log = Log.forName("gcm");

    public GCMPushServiceManager(Context context) {
    }

    @Override
    public void onServiceMessageClicked() {
        log.info("push message opened");
    }
}
