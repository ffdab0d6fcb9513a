package flipboard.service;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;

class FlipboardManager$35 implements Runnable {
    final /* synthetic */ String val$targetId;
    final /* synthetic */ FlipboardManager this$0;

    FlipboardManager$35(FlipboardManager this$0, String str) {
        this.this$0 = this$0;
        this.val$targetId = str;
    }

    /**
     * getAdvertisingIdInfo blocks and may not be called on the main thread.
     */
    @Override
    public void run() {
        UsageEvent adsId = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app);
        adsId.set(UsageEvent.CommonEventData.target_id, this.val$targetId);
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.this$0.context);
            adsId.set("ads_tracking_id", info.getId());
            adsId.set("limit_ads_tracking", Boolean.valueOf(info.isLimitAdTrackingEnabled()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            this.this$0.hasSynced = true;
        }
        // foregroundTag is cleared once used, so only one event carries it as nav_from.
        if (this.this$0.foregroundTag != null) {
            adsId.set(UsageEvent.CommonEventData.nav_from, this.this$0.foregroundTag);
            this.this$0.foregroundTag = null;
        }
        adsId.submit();
    }
}
