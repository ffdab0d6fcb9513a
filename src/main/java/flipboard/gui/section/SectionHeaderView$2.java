package flipboard.gui.section;

import android.view.View;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;

/**
 * Read-more click on a franchise item. It opens the section by remote id, then logs the item's ad
 * click.
 */
class SectionHeaderView$2 implements View.OnClickListener {
    final SectionHeaderView this$0;
    final String val$lastTitle;
    final FeedItem val$vh;
    final String val$remoteId;
    final String val$title;

    SectionHeaderView$2(SectionHeaderView this$0, String str, String str2, FeedItem feedItem, String str3) {
        this.this$0 = this$0;
        this.val$remoteId = str;
        this.val$title = str2;
        this.val$vh = feedItem;
        this.val$lastTitle = str3;
    }

    @Override
    public void onClick(View view) {
        Section section = FlipboardManager.instance.currentUser.findSection(this.val$remoteId);
        // An unknown section is created and registered as pending on the current user before it is
        // opened.
        if (section == null) {
            section = new Section(this.val$remoteId, this.val$title, null, null, false);
            FlipboardManager.instance.currentUser.addPendingSection(section);
        }
        // For ad items, the section carries the ad id as position, the ad type as tag, and the
        // last title.
        if (this.val$vh.flintAd != null) {
            Ad ad = this.val$vh.flintAd;
            section.lastPosition = ad.ad_id;
            section.lastDescription = UsageHelper.getAdType(ad);
            section.lastTitle = this.val$lastTitle;
        }
        ActivityUtil.openSection(this.this$0.getContext(), section, "franchiseReadMore");
        // The click is logged even when the item has no flint ad.
        FLAdManager.logAdClick(this.val$vh.clickValue, this.val$vh.clickTrackingUrls);
    }
}
