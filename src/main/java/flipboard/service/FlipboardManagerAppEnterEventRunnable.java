/*
 * Builds and submits one app enter usage event for a target id. The event carries the device
 * advertising id, the limit-ad-tracking flag and the manager's pending navigation-source tag.
 * getAdvertisingIdInfo blocks and must not be called on the main thread, so run() has to execute
 * on a background thread.
 */
package flipboard.service;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;

class FlipboardManagerAppEnterEventRunnable implements Runnable {
    final String targetId;
    final FlipboardManager manager;

    FlipboardManagerAppEnterEventRunnable(FlipboardManager manager, String targetId) {
        this.manager = manager;
        this.targetId = targetId;
    }

    @Override
    public void run() {
        UsageEvent adsId = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app);
        adsId.set(UsageEvent.CommonEventData.target_id, this.targetId);
        try {
            // If this lookup fails, the event is still submitted, only without the two ads fields.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.manager.context);
            adsId.set("ads_tracking_id", info.getId());
            adsId.set("limit_ads_tracking", Boolean.valueOf(info.isLimitAdTrackingEnabled()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // When Play services is missing or needs repair, the manager's hasSynced is set to
            // true instead of any logging.
            this.manager.hasSynced = true;
        }
        // The tag is read once and cleared, so a later enter event does not report the same
        // nav_from.
        if (this.manager.foregroundTag != null) {
            adsId.set(UsageEvent.CommonEventData.nav_from, this.manager.foregroundTag);
            this.manager.foregroundTag = null;
        }
        adsId.submit();
    }
}
