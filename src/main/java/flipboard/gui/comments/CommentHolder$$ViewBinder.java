/*
 * Wires a CommentHolder to its layout. It finds the avatar, username, body, actions, timestamp and
 * both vote toggles, and reads colors, the avatar size and several strings into the holder. Avatar
 * and username clicks open the author's section. The two vote toggles exclude each other, rebuild
 * the actions line and report the new vote to the holder's vote listener. The returned unbinder
 * keeps the four clickable views so unbind can detach their listeners.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.model.Commentary;

public class CommentHolder$$ViewBinder<T extends CommentHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        final CommentHolder holder = (CommentHolder) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(holder);
        // Avatar and username share one action: both call openAuthorSection.
        View view = (View) finder.findRequiredView(source, 2131886476, "field 'avatarImageView' and method 'onAvatarClick'");
        holder.avatarImageView = finder.castView(view, 2131886476, "field 'avatarImageView'");
        unbinder.avatarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                holder.openAuthorSection();
            }
        });

        // The view variable is reused for each clickable view; each one is saved on the unbinder
        // before the next lookup.
        view = (View) finder.findRequiredView(source, 2131886477, "field 'usernameTextView' and method 'onAvatarClick'");
        holder.usernameView = finder.castView(view, 2131886477, "field 'usernameTextView'");
        unbinder.usernameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                holder.openAuthorSection();
            }
        });

        holder.bodyView = finder.castView((View) finder.findRequiredView(source, 2131886479, "field 'commentBodyTextView'"), 2131886479, "field 'commentBodyTextView'");
        holder.actionsView = finder.castView((View) finder.findRequiredView(source, 2131886480, "field 'commentActionsTextView'"), 2131886480, "field 'commentActionsTextView'");
        holder.timestampView = finder.castView((View) finder.findRequiredView(source, 2131886478, "field 'timestampTextView'"), 2131886478, "field 'timestampTextView'");


        // Clicking upvote first unchecks downvote, then flips upvote. From unchecked it becomes
        // checked with state UP and label "upvote". A second click unchecks it with state NONE and
        // label "cancel_upvote".
        view = (View) finder.findRequiredView(source, 2131886481, "field 'upvoteToggle' and method 'upVoteComment'");
        holder.upvoteToggle = finder.castView(view, 2131886481, "field 'upvoteToggle'");
        unbinder.upvoteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                holder.downvoteToggle.setChecked(false);
                boolean upVoted = !holder.upvoteToggle.isChecked();
                holder.upvoteToggle.setChecked(upVoted);
                Commentary.CommentVote state = upVoted ? Commentary.CommentVote.UP : Commentary.CommentVote.NONE;
                // The actions line is rebuilt from the new state right away, not left until the
                // next bind.
                holder.actionsView.setText(holder.buildVoteLine(state));
                // voteListener is final and set in the holder's constructor before binding, so it
                // is present here. holder.comment is whatever bind last stored.
                holder.voteListener.onVote(holder.comment, state, (upVoted ? "upvote" : "cancel_upvote"));
            }
        });

        view = (View) finder.findRequiredView(source, 2131886482, "field 'downvoteToggle' and method 'downVoteComment'");
        holder.downvoteToggle = finder.castView(view, 2131886482, "field 'downvoteToggle'");
        unbinder.downvoteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Mirror of the upvote handler: upvote is cleared, and the labels are "downvote"
                // and "cancel_downvote".
                holder.upvoteToggle.setChecked(false);
                boolean downVoted = !holder.downvoteToggle.isChecked();
                holder.downvoteToggle.setChecked(downVoted);
                Commentary.CommentVote state = downVoted ? Commentary.CommentVote.DOWN : Commentary.CommentVote.NONE;
                holder.actionsView.setText(holder.buildVoteLine(state));
                holder.voteListener.onVote(holder.comment, state, (downVoted ? "downvote" : "cancel_downvote"));
            }
        });

        Context context = finder.getContext(source);
        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();
        // Colors are resolved against the context's theme as well as its resources.
        holder.textColor = Utils.getColor(res, theme, 2131820849);
        holder.accentColor = Utils.getColor(res, theme, 2131820778);
        holder.mutedColor = Utils.getColor(res, theme, 2131820867);

        // Pixel size passed to the avatar placeholder in CommentHolder.bind.
        holder.avatarSize = res.getDimensionPixelSize(2131689764);
        holder.mentionPrefix = res.getString(2131427971);
        holder.separator = res.getString(2131428326);
        holder.replyLabel = res.getString(2131427878);
        holder.upvoteLabel = res.getString(2131428160);
        holder.downvoteLabel = res.getString(2131427569);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends CommentHolder> implements Unbinder {
        private T target;

        View avatarView;
        View usernameView;
        View upvoteView;
        View downvoteView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.avatarImageView = null;
            target.usernameView = null;
            target.bodyView = null;
            target.actionsView = null;
            target.timestampView = null;
            target.upvoteToggle = null;
            target.downvoteToggle = null;
            // Each anonymous click handler holds the holder, so removing them lets the views stop
            // referencing it.
            avatarView.setOnClickListener(null);
            avatarView = null;
            usernameView.setOnClickListener(null);
            usernameView = null;
            upvoteView.setOnClickListener(null);
            upvoteView = null;
            downvoteView.setOnClickListener(null);
            downvoteView = null;
            target = null;
        }
    }
}
