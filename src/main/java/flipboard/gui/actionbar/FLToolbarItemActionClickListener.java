/*
 * Handles the item actions that setupItemMenu adds. Each known menu id runs one flip, share, like,
 * save, comment or copy action against the section and share item. Any other id returns false, so
 * FLToolbar's dispatcher moves on to older listeners. Most actions go through toolbar.activity, so
 * the toolbar needs a host activity.
 */
package flipboard.gui.actionbar;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.Section;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageSave;
import flipboard.util.SocialHelper;

class FLToolbarItemActionClickListener implements Toolbar.OnMenuItemClickListener {

    final FLToolbar toolbar;
    final Section section;
    final FeedItem shareItem;
    final String from;
    final boolean isDetail;
    final FeedItem item;

    FLToolbarItemActionClickListener(FLToolbar toolbar, Section section, FeedItem shareItem, String from, FeedItem item) {
        this.toolbar = toolbar;
        this.section = section;
        this.shareItem = shareItem;
        this.from = from;
        // isDetail is always true here, so like and copy link always report the "detail" source.
        this.isDetail = true;
        this.item = item;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_flip:
                // The popover anchors to the flip item's view and falls back to the toolbar when
                // no view with that id is found.
                View anchor =  toolbar.findViewById(R.id.action_flip);
                if (anchor == null) {
                    anchor = toolbar;
                }
                FlipboardUtil.showTuningPopover(section, shareItem, anchor, "detail");

                break;
            case R.id.action_share_to_messenger:
                // When launched from Messenger the item is shared back through the Messenger
                // proxy; otherwise the general share sheet opens.
                if (FacebookMessengerProxy.launchedFromMessenger) {
                    FacebookMessengerProxy.shareFeedItem(section, shareItem);
                } else {
                    SocialHelper.showShareSheet(toolbar.activity, shareItem, section, from);
                }
                break;
            case R.id.action_like:
                SocialHelper.likeItem(shareItem, toolbar.activity, section, isDetail ? "detail" : "social_card");
                break;
            case R.id.action_save_image:
                ImageSave.saveImage(toolbar.activity, shareItem, section);
                break;
            case R.id.action_comment:
                SocialHelper.openComments(item, section, toolbar.activity, "detail_button");
                break;
            case R.id.action_share_to_social_network:
                SocialHelper.shareToService(toolbar.activity, section, shareItem, from);
                break;
            case R.id.action_copy_link:
                toolbar.activity.prepareForCopyLink();
                SocialHelper.copyLink(toolbar.activity, section, shareItem, isDetail ? "detail" : "social_card");
                break;
            default:
                // Unknown ids stay unhandled so the next listener can try them.
                handled = false;
                break;
        }

        return handled;
    }
}
