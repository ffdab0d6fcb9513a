/*
 * Wires a CommentHeaderHolder to its layout: it finds each required view by id, stores it in the
 * holder's fields, reads the separator string, and makes the like toggle flip its checked state
 * and notify the holder's like listener. The returned unbinder keeps the like-toggle view so that
 * unbind can null the holder's view fields and detach that click listener.
 */
package flipboard.gui.comments;

import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CommentHeaderHolder$$ViewBinder<T extends CommentHeaderHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        final CommentHeaderHolder holder = (CommentHeaderHolder) target;
        // Created first so it can record the like-toggle view as soon as that view is found.
        InnerUnbinder unbinder = new InnerUnbinder<>(holder);
        holder.avatarView = finder.castView((View) finder.findRequiredView(source, 2131886487, "field 'avatarView'"), 2131886487, "field 'avatarView'");
        holder.titleView = finder.castView((View) finder.findRequiredView(source, 2131886490, "field 'title'"), 2131886490, "field 'title'");
        holder.captionView = finder.castView((View) finder.findRequiredView(source, 2131886491, "field 'caption'"), 2131886491, "field 'caption'");
        holder.socialStatsView = finder.castView((View) finder.findRequiredView(source, 2131886492, "field 'socialStats'"), 2131886492, "field 'socialStats'");
        // One lookup serves both the field and the click handler, and the unbinder keeps the view
        // so unbind can remove the handler.
        View view = (View) finder.findRequiredView(source, 2131886489, "field 'likeToggle' and method 'onLikeToggle'");
        holder.likeToggle = finder.castView(view, 2131886489, "field 'likeToggle'");
        unbinder.likeToggleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // The checked state is flipped before the listener runs, so the listener sees the
                // new state. The listener is the one passed to the holder's constructor, which is
                // stored before ButterKnife.bind runs.
                holder.likeToggle.setChecked(!holder.likeToggle.isChecked());
                // holder.activity is read at click time, because the holder sets it only after
                // binding finishes.
                holder.likeToggleListener.onLikeToggle(holder.activity);
            }
        });

        Resources res = finder.getContext(source).getResources();
        // Cached on the holder, where bindSocialStats places it between the parts of the stats
        // line.
        holder.separator = res.getString(2131428326);

        return unbinder;
    }

    protected static class InnerUnbinder<T extends CommentHeaderHolder> implements Unbinder {
        private T target;

        View likeToggleView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind fails instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.avatarView = null;
            target.titleView = null;
            target.captionView = null;
            target.socialStatsView = null;
            target.likeToggle = null;
            // Detaching the listener drops the view's reference to the holder held by the
            // anonymous click handler.
            likeToggleView.setOnClickListener(null);
            likeToggleView = null;
            target = null;
        }
    }
}
