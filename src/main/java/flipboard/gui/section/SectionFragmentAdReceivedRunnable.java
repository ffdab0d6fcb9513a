/*
 * Places a received ad into the section on the main thread. A native ad goes to the fragment
 * unless the current user has muted its item. A promoted video first has its video file loaded,
 * and SectionFragmentPromotedVideoObserver places it on the main thread. A non-native ad is
 * treated as a full-page ad and triggers an attempt to insert an ad page.
 */
package flipboard.gui.section;

import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Load;

import rx.android.schedulers.AndroidSchedulers;

class SectionFragmentAdReceivedRunnable implements Runnable {
    final SectionFragmentAdReceivedObserver observer;
    final Ad ad;

    SectionFragmentAdReceivedRunnable(SectionFragmentAdReceivedObserver observer, Ad ad) {
        this.observer = observer;
        this.ad = ad;
    }

    @Override
    public void run() {
        if (ad.isNative()) {
            // A muted native ad is dropped with no further work.
            if (!FlipboardManager.sharedInstance.currentUser.isMuted(ad.item)) {
                if (ad.item != null && ad.item.isPromotedVideo()) {
                    final SectionFragment fragment = this.observer.fragment;
                    // Without a poster image or video URL nothing can be preloaded, so an unwanted
                    // usage event is logged and the ad is placed as a plain native ad.
                    if (!(ad.item.posterImage == null || ad.item.posterImage.getVideoURL() == null)) {
                        Load.newLoader(fragment.getContext()).load(ad.item.posterImage.getVideoURL()).getFile().observeOn(AndroidSchedulers.mainThread()).subscribe(new SectionFragmentPromotedVideoObserver(fragment, ad));
                    } else {
                        FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "promoted_video_null_while_placing");
                        fragment.onNativeAdReceived(ad);
                    }
                } else {
                    this.observer.fragment.onNativeAdReceived(ad);
                }
            }
        } else {
            FLAdManager.log.info("full page ad received with offset %s", Integer.valueOf(ad.min_pages_before_shown));
            this.observer.fragment.tryInsertAdPage(this.observer.fragment.adManager);
        }
    }
}
