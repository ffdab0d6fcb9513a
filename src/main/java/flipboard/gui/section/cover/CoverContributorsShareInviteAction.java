/*
 * Runs the invite share once a short link arrives. It opens the screenshot share with the short
 * URL and permalink, then logs a tap_invite_contributor usage event for the magazine.
 */
package flipboard.gui.section.cover;

import android.util.Pair;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import rx.functions.Action1;

class CoverContributorsShareInviteAction implements Action1 {
    final FlipboardActivity activity;
    final CoverContributors contributors;

    CoverContributorsShareInviteAction(CoverContributors contributors, FlipboardActivity activity) {
        this.contributors = contributors;
        this.activity = activity;
    }

    @Override
    public void call(Object object) {
        // The emitted pair holds the short URL first and the permalink second.
        Pair shortened = (Pair) object;
        String shortUrl = (String) shortened.first;
        String permalink = (String) shortened.second;
        Account account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
        this.contributors.inviteView.setVisibility(View.INVISIBLE);
        // shift the row so the avatars stay centered while the invite view is hidden
        float translation = ((float) (this.contributors.inviteView.getWidth() + this.contributors.getResources().getDimensionPixelSize(2131689572))) / 2.0f;
        this.contributors.setTranslationX(translation);
        SocialHelper.shareScreenshot(this.activity, account.getName(), this.contributors.section.getDisplayTitle(), shortUrl, permalink);
        // Translation and visibility are restored as soon as shareScreenshot returns, so the
        // hidden, shifted state lasts only for that call.
        this.contributors.setTranslationX(0.0f);
        this.contributors.inviteView.setVisibility(View.VISIBLE);
        // The event records the target as email and the navigation source as the magazine cover.
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, this.contributors.section.sectionData.remoteid)
                .set(UsageEvent.CommonEventData.url, shortUrl)
                .set(UsageEvent.CommonEventData.partner_id, this.contributors.section.meta.partnerId)
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, "magazine_cover").submit();
    }
}
