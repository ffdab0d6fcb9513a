/*
 * Fills the header row of a comment thread from a FeedItem: author avatar, title, caption, a
 * social stats line and the like toggle. bindItem takes counts from the item's own commentary,
 * while bindCommentary takes the item and its counts from a CommentaryObject result.
 * refreshSocialStats redraws the stats from the last bound item. The toggle's click handling and
 * the separator come from the generated view binder, which calls OnLikeToggle with the holder's
 * activity.
 */
package flipboard.gui.comments;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

public class CommentHeaderHolder extends RecyclerView.ViewHolder {
    FLMediaView avatarView;
    TextView titleView;
    TextView captionView;
    FLTextView socialStatsView;
    FLChameleonToggleButton likeToggle;

    /**
     * Set by the view binder from string resources; used between the parts of the stats line.
     */
    String separator;
    /**
     * Resolved from the row's context after binding; the cast requires the hosting activity to be
     * a FlipboardActivity.
     */
    FlipboardActivity activity;
    /**
     * The last item bound by either bind method; refreshSocialStats reads it, so one of them must
     * run first.
     */
    private FeedItem item;
    OnLikeToggle likeToggleListener;

    public CommentHeaderHolder(OnLikeToggle likeToggleListener, View itemView) {
        super(itemView);
        this.likeToggleListener = likeToggleListener;
        ButterKnife.bind(this, itemView);
        this.activity = (FlipboardActivity) AndroidUtil.findActivity(itemView.getContext());
    }

    public final void bindItem(FeedItem item) {
        this.item = item;
        bindAuthor(item);
        bindTitle(item);
        bindCaption(item);
        // Without commentary the stats line is not touched, but the like toggle below is still
        // updated.
        if (item.commentary != null) {
            bindSocialStats(item, item.commentary.likeCount, item.commentary.shareCount, item.commentary.commentCount);
        }
        likeToggle.setChecked(item.isLiked());
    }

    /**
     * If commentary or its result item is null, nothing is rebound and the previous item stays in
     * place. The counts come from the result item, not from item.commentary.
     */
    public final void bindCommentary(CommentaryObject commentary) {
        if (commentary != null) {
            final CommentaryResult.Item commentaryItem = commentary.getCommentaryResultItem();
            if (commentaryItem != null) {
                item = commentaryItem.item;
                bindAuthor(item);
                bindTitle(item);
                bindCaption(item);
                bindSocialStats(item,
                        commentaryItem.likeCount,
                        commentaryItem.shareCount,
                        commentaryItem.commentCount);

            }
        }
    }

    private void bindAuthor(FeedItem item) {
        // Built in every case: it serves as the loader's placeholder and as the final image when
        // there is no author URL.
        Drawable placeholderDrawable = ItemDisplayUtil.getAvatarPlaceholder(activity, item.authorDisplayName, 40);
        if (item.authorImage != null && item.authorImage.getSmallestAvailableUrl() != null) {
            Load.newLoader(activity).load(item.authorImage.getSmallestAvailableUrl())
                    .withRoundedCorners().setPlaceholder(placeholderDrawable).intoMediaView(avatarView);
        } else {
            avatarView.setDrawable(placeholderDrawable);
        }
    }

    private void bindTitle(final FeedItem item) {
        titleView.setText(ItemDisplayUtil.getTitleText(item));
        // Needed so that links in the title text respond to taps.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCaption(final FeedItem item) {
        // Null-safe; an empty caption collapses the view with GONE instead of leaving a blank
        // line.
        if (item != null && !TextUtils.isEmpty(item.text)) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(FLTextUtil.linkifyText(item.text, item.sectionLinks, null,
                    null, "socialCard"));
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    private void bindSocialStats(final FeedItem item, int likeCount, int shareCount, int commentCount) {
        if (item == null) {
            socialStatsView.setVisibility(View.GONE);
        } else {
            socialStatsView.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // dateCreated is scaled by 1000 before formatting, the usual step from seconds to
            // milliseconds.
            builder.append(TimeUtil.formatRelative(itemView.getContext(), item.dateCreated * 1000L, true));
            // Zero counts are left out with their separators. For likes 3, shares 0 and comments 2
            // the line reads time, separator, likes, separator, comments.
            if (likeCount > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(),
                        likeCount,
                        2131427848,
                        2131427847));
            }
            if (shareCount > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(),
                        shareCount,
                        2131427961,
                        2131427962));
            }
            if (commentCount > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(),
                        commentCount,
                        2131427507,
                        2131427508));
            }
            socialStatsView.setText(builder);
            // Keeps the toggle in step with the item whenever the stats are redrawn, including
            // from bindCommentary.
            likeToggle.setChecked(item.isLiked());
        }
    }

    public final void refreshSocialStats() {
        // Throws NullPointerException if called before any item was bound; without commentary it
        // does nothing.
        if (item.commentary != null) {
            bindSocialStats(item, item.commentary.likeCount, item.commentary.shareCount,
                    item.commentary.commentCount);
        }
    }

    public interface OnLikeToggle {
        void onLikeToggle(FlipboardActivity activity);
    }
}
