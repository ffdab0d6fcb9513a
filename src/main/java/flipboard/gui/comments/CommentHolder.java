/*
 * Shows one comment row: avatar, author name, timestamp, linked body text, an actions line, and up
 * and down vote toggles. bind reads a CommentaryObject and fills every view. The actions line is
 * rebuilt by buildVoteLine from the author line (a mention link and a reply link) plus a bold
 * label for any current vote. The generated view binder supplies views, strings and vote-click
 * handling, and calls back into buildVoteLine and openAuthorSection. Mention taps write into an
 * optional FLMentionEditText, and reply taps go to an optional click listener.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.Commentary;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

public class CommentHolder extends RecyclerView.ViewHolder {
    ImageView avatarImageView;
    TextView usernameView;
    TextView timestampView;
    TextView bodyView;
    TextView actionsView;
    FLChameleonToggleButton upvoteToggle;
    FLChameleonToggleButton downvoteToggle;

    int avatarSize;
    String mentionPrefix;
    String separator;
    String replyLabel;
    String upvoteLabel;
    String downvoteLabel;
    int textColor;
    int accentColor;
    int mutedColor;

    /**
     * Optional; the reply span does nothing while this is null.
     */
    View.OnClickListener replyClickListener;
    final OnVoteListener voteListener;

    /**
     * Optional; the mention span does nothing while this is null.
     */
    FLMentionEditText mentionEditText;

    /**
     * Assigned only when bind sees a non-null comment. The spans' updateDrawState reads it, so the
     * actions text must not be drawn before that.
     */
    Context context;
    Commentary comment;

    public CommentHolder(OnVoteListener voteListener, View itemView) {
        super(itemView);
        this.voteListener = voteListener;
        ButterKnife.bind(this, itemView);
    }

    public final void openAuthorSection() {
        // findAuthorSectionLink is called twice, once to check for null and once to open the link.
        if (comment != null && comment.findAuthorSectionLink() != null) {
            ActivityUtil.openSectionLink(itemView.getContext(), comment.findAuthorSectionLink(), "social_card");
        }
    }

    /**
     * resultItem must be non-null. If it yields no comment, the row keeps its previous contents.
     */
    public final void bind(CommentaryObject resultItem) {
        this.comment = resultItem.getComment();
        if (comment != null) {
            this.context = itemView.getContext();
            usernameView.setText(comment.authorDisplayName);
            // The placeholder color comes from the name's hash, so the same name always gets the
            // same color. authorDisplayName must be non-null.
            int colorIndex = ItemDisplayUtil.getColorIndex(comment.authorDisplayName.hashCode());
            Drawable drawable = ItemDisplayUtil.getAvatarPlaceholder(itemView.getContext(), comment.authorDisplayName, avatarSize, colorIndex);
            // Clears any image from a recycled row before the new avatar or placeholder is set.
            avatarImageView.setImageDrawable(null);
            if (comment.authorImage != null && !TextUtils.isEmpty(comment.authorImage.getImage())) {
                Load.newLoader(context).roundCorners().load(comment.authorImage.getImage()).setPlaceholder(drawable).into(avatarImageView);
            } else {
                avatarImageView.setImageDrawable(drawable);
            }
            if (FlipboardManager.sharedInstance.isMagazineOnly()) {
                avatarImageView.setClickable(false);
            }
            bodyView.setText(FLTextUtil.linkifyTextColor(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK));
            // Long press is enabled only if the comment can be deleted, reported or blocked.
            itemView.setLongClickable(comment.canDelete || comment.canReport() || comment.canBlock());
            CharSequence formatted = TimeUtil.formatRelative(context, comment.dateCreated * 1000L, true);
            timestampView.setText(formatted);
            actionsView.setText(buildAuthorLine());
            // Needed so the ClickableSpans in the actions line receive taps.
            FLTextUtil.enableLinkMovement(actionsView);

            // Hidden comments are dimmed to 40% opacity; the actions line and the vote toggles are
            // not.
            boolean hidden = comment.hidden;
            avatarImageView.setAlpha(hidden ? 0.4F : 1.0F);
            timestampView.setAlpha(hidden ? 0.4F : 1.0F);
            usernameView.setAlpha(hidden ? 0.4F : 1.0F);
            bodyView.setAlpha(hidden ? 0.4F : 1.0F);

            // The toggles and the actions line start from the comment's stored vote; later clicks
            // update them in the view binder.
            Commentary.CommentVote state = comment.getCommentVoteState();
            upvoteToggle.setChecked(state == Commentary.CommentVote.UP);
            downvoteToggle.setChecked(state == Commentary.CommentVote.DOWN);
            actionsView.setText(buildVoteLine(state));
        }
    }

    public final void setReplyClickListener(View.OnClickListener replyClickListener) {
        this.replyClickListener = replyClickListener;
    }

    public final void setMentionEditText(FLMentionEditText mentionEditText) {
        this.mentionEditText = mentionEditText;
    }

    private SpannableStringBuilder buildAuthorLine() {
        // Two clickable spans, the mention prefix and the reply label, joined by the separator. A
        // fresh builder is made each call, so spans never pile up.
        SpannableStringBuilder builder = FLTextUtil.appendClickableSpan(new SpannableStringBuilder(), mentionPrefix, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mentionEditText != null) {
                    // The editor is cleared first, then pointed at the comment's item, and the
                    // author is inserted as a mention object.
                    mentionEditText.setText(null);
                    mentionEditText.setItemReplyingTo(comment.resultItem.item);
                    // userID stays null when the comment has no author section link; the mention
                    // still carries the display name.
                    String userID = comment.findAuthorSectionLink() != null ? comment.findAuthorSectionLink().userID : null;
                    String authorDisplayName = comment.authorDisplayName;
                    SearchResultItem item = new SearchResultItem();
                    item.searchTerm = authorDisplayName;
                    item.title = authorDisplayName;
                    item.userid = userID;
                    mentionEditText.addObject(item, authorDisplayName);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Underlines are turned off and the link text gets a fixed color resource instead
                // of the default link style.
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(2131820657));
            }
        });

        builder.append(separator);

        return FLTextUtil.appendClickableSpan(builder, replyLabel, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (replyClickListener != null) {
                    replyClickListener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(2131820657));
            }
        });
    }

    /**
     * For NONE this returns just the author line. For UP it appends the separator and the bold
     * upvote label, and for DOWN the bold downvote label.
     */
    final SpannableStringBuilder buildVoteLine(Commentary.CommentVote state) {
        SpannableStringBuilder newText = buildAuthorLine();
        if (state != Commentary.CommentVote.NONE) {
            newText.append(separator);
            if (state == Commentary.CommentVote.UP) {
                newText = FLTextUtil.appendTypefaceSpan(newText, upvoteLabel, FlipboardManager.sharedInstance.boldTypeface);
            } else {
                newText = FLTextUtil.appendTypefaceSpan(newText, downvoteLabel, FlipboardManager.sharedInstance.boldTypeface);
            }
        }
        return newText;
    }

    public interface OnVoteListener {
        /**
         * usageLabel names the action, for example "upvote" or "cancel_downvote", as passed by the
         * view binder.
         */
        void onVote(Commentary comment, Commentary.CommentVote vote, String usageLabel);
    }
}
