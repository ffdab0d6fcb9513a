package flipboard.gui.section;

import flipboard.model.Ad;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

import java.io.File;

/**
 * Watches a promoted video download. The ad is passed to the fragment whether the download
 * completes or fails.
 */
class SectionFragment$60 extends ObserverAdapter<File> {

    final Ad val$ad;
    final SectionFragment val$fragment;
    SectionFragment$60(final SectionFragment fragment, final Ad ad) {
        this.val$fragment = fragment;
        this.val$ad = ad;
    }

    @Override
    public void onError(Throwable paramThrowable) {
        // A failure is logged as unwanted usage before the ad is passed on.
        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_download_unavailable");
        val$fragment.onNativeAdReceived(val$ad);
    }

    @Override
    public void onCompleted() {
        val$fragment.onNativeAdReceived(val$ad);
    }
}
