/*
 * Recycler view holder for the button that starts a reply in a comment thread. The constructor
 * binds the views and shows the signed-in account's avatar. bindReplyButton sets the label and
 * attaches a click handler that points the shared mention edit text at the feed item, focuses it
 * and asks for the soft keyboard. ReplyToThreadButtonObject is the list entry carrying the item
 * and its position.
 */
package flipboard.gui.comments.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class ReplyToThreadButtonHolder extends RecyclerView.ViewHolder {
    FLMediaView avatarView;
    FLTextView labelView;
    int avatarSize;
    /**
     * Field initializers run after super() and before the constructor body, so this is already set
     * when the constructor tests it.
     */
    private final Account account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");

    public ReplyToThreadButtonHolder(final Context context, View itemView) {
        super(itemView);
        // Must come before the avatar call, because binding fills avatarView and avatarSize.
        ButterKnife.bind(this, itemView);

        if (account != null) {
            ItemDisplayUtil.displayAvatar(context, account.userService.screenname, account.getIcon(), avatarView, avatarSize);
        } else {
            ItemDisplayUtil.displayAvatar(context, null, null, avatarView, avatarSize);
        }
    }

    public final void bindReplyButton(final FeedItem feedItem, final FLMentionEditText replyEditText, int position) {
        // Position 0 always reads as a reply to the story; later positions name the item's author
        // when one is set.
        if (position == 0) {
            labelView.setText(R.string.reply_to_story);
        } else {
            if (feedItem != null && !TextUtils.isEmpty(feedItem.authorDisplayName)) {
                String format = itemView.getContext().getString(R.string.reply_to_whom);
                labelView.setText(Format.format(format, feedItem.authorDisplayName));
            } else {
                // With no author name, the reply goes to the story.
                labelView.setText(R.string.reply_to_story);
            }
        }
        // A new listener replaces the old one on every bind, so a recycled holder replies to its
        // current item rather than a previous one.
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks feedItem as the item being replied to before focusing the field.
                // SHOW_IMPLICIT then requests the keyboard as an implicit request rather than
                // forcing it.
                replyEditText.setItemReplyingTo(feedItem);
                replyEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Carries the feed item and position that bindReplyButton takes; it has no comment or result
     * item, so those getters return null.
     */
    public static class ReplyToThreadButtonObject implements CommentaryObject {
        public FeedItem feedItem;
        public int position;

        public ReplyToThreadButtonObject(FeedItem feedItem, int position) {
            this.feedItem = feedItem;
            this.position = position;
        }

        @Override
        public int getType() {
            // Type code 5, distinct from the 3 and 4 used by the other entries in this package.
            return 5;
        }

        @Override
        public CommentaryResult.Item getCommentaryResultItem() {
            return null;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }
}
