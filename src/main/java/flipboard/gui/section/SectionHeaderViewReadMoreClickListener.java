/*
 * Opens the section named by remoteId when a read-more link is clicked. It reuses the user's
 * existing section, or creates one with the given title and adds it as a pending section. If the
 * feed item carries a flint ad, the ad id, ad type and lastTitle are written onto the section
 * before it opens. Every click, with or without an ad, is then logged through FLAdManager with the
 * item's click value and tracking URLs.
 */
package flipboard.gui.section;

import android.view.View;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;

class SectionHeaderViewReadMoreClickListener implements View.OnClickListener {
    final SectionHeaderView headerView;
    final String lastTitle;
    final FeedItem item;
    final String remoteId;
    final String title;

    SectionHeaderViewReadMoreClickListener(SectionHeaderView headerView, String remoteId, String title, FeedItem item, String lastTitle) {
        this.headerView = headerView;
        this.remoteId = remoteId;
        this.title = title;
        this.item = item;
        this.lastTitle = lastTitle;
    }

    @Override
    public void onClick(View view) {
        Section section = FlipboardManager.instance.currentUser.findSection(this.remoteId);
        if (section == null) {
            // The new section has no extra data and false for its last flag; addPendingSection
            // hands it to the current user.
            section = new Section(this.remoteId, this.title, null, null, false);
            FlipboardManager.instance.currentUser.addPendingSection(section);
        }
        if (this.item.flintAd != null) {
            Ad ad = this.item.flintAd;
            section.lastPosition = ad.ad_id;
            section.lastDescription = UsageHelper.getAdType(ad);
            section.lastTitle = this.lastTitle;
        }
        ActivityUtil.openSection(this.headerView.getContext(), section, "franchiseReadMore");
        // The click is logged after the section has been opened.
        FLAdManager.logAdClick(this.item.clickValue, this.item.clickTrackingUrls);
    }
}
