/*
 * Waits on a promoted video download for an ad and hands the ad to the fragment's
 * onNativeAdReceived whether the download completes or fails. A failure also submits an "unwanted"
 * usage event first.
 */
package flipboard.gui.section;

import flipboard.model.Ad;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

import java.io.File;

class SectionFragmentPromotedVideoObserver extends ObserverAdapter<File> {

    final Ad ad;
    final SectionFragment fragment;
    SectionFragmentPromotedVideoObserver(final SectionFragment fragment, final Ad ad) {
        this.fragment = fragment;
        this.ad = ad;
    }

    @Override
    public void onError(Throwable paramThrowable) {
        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_download_unavailable");
        fragment.onNativeAdReceived(ad);
    }

    @Override
    public void onCompleted() {
        fragment.onNativeAdReceived(ad);
    }
}
