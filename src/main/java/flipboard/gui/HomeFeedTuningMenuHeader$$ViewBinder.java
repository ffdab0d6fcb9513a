/*
 * Wires a HomeFeedTuningMenuHeader to its inflated layout: title, the two tiles with their icons
 * and text, the two tile content containers, and seven theme-resolved colors. Clicks on the "less"
 * and "more" tiles are routed to onLessSelected and onMoreSelected through debouncing listeners.
 * Because bind attaches those listeners, the returned unbinder keeps both tile views so that
 * unbind can detach them and drop the target. unbind works once; calling it again throws.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

public class HomeFeedTuningMenuHeader$$ViewBinder<T extends HomeFeedTuningMenuHeader> implements ViewBinder {

    @Override
    public final Unbinder bind(final Finder finder, final Object target, Object source) {
        // The unbinder is created before the lookups so each tile view can be stored on it as soon
        // as it is found.
        HomeFeedTuningMenuHeader$$ViewBinder.InnerUnbinder unbinder = new HomeFeedTuningMenuHeader$$ViewBinder.InnerUnbinder<>((HomeFeedTuningMenuHeader) target);
        View view;
        view = (View) finder.findRequiredView(source, 2131886616, "field \'titleView\'");
        ((HomeFeedTuningMenuHeader) target).titleView = (FLTextView) finder.castView(view, 2131886616, "field \'titleView\'");
        // The tile is kept as a plain View without a cast, since only its click, selection and
        // background are used.
        view = (View) finder.findRequiredView(source, 2131886621, "field \'showLessTile\' and method \'onLessSelected\'");
        ((HomeFeedTuningMenuHeader) target).showLessTile = view;
        unbinder.showLessView = view;
        // DebouncingOnClickListener drops a click that arrives while an earlier click from a
        // debounced view is still pending, so a fast double tap reaches onLessSelected only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                ((HomeFeedTuningMenuHeader) target).onLessSelected();
            }
        });
        view = (View) finder.findRequiredView(source, 2131886623, "field \'thumbDownIcon\'");
        ((HomeFeedTuningMenuHeader) target).thumbDownIcon = (ImageView) finder.castView(view, 2131886623,
                "field \'thumbDownIcon\'");
        view = (View) finder.findRequiredView(source, 2131886624, "field \'lessTextView\'");
        ((HomeFeedTuningMenuHeader) target).lessTextView = (FLTextView) finder.castView(view, 2131886624,
                "field \'lessTextView\'");
        // Same wiring as the "less" tile, but routed to onMoreSelected and stored as showMoreView
        // on the unbinder.
        view = (View) finder.findRequiredView(source, 2131886617, "field \'showMoreTile\' and method \'onMoreSelected\'");
        ((HomeFeedTuningMenuHeader) target).showMoreTile = view;
        unbinder.showMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                ((HomeFeedTuningMenuHeader) target).onMoreSelected();
            }
        });
        view = (View) finder.findRequiredView(source, 2131886619, "field \'thumbUpIcon\'");
        ((HomeFeedTuningMenuHeader) target).thumbUpIcon = (ImageView) finder.castView(view, 2131886619,
                "field \'thumbUpIcon\'");
        view = (View) finder.findRequiredView(source, 2131886620, "field \'moreTextView\'");
        ((HomeFeedTuningMenuHeader) target).moreTextView = (FLTextView) finder.castView(view, 2131886620,
                "field \'moreTextView\'");
        // The two content containers are used only for the divider's start and length in
        // dispatchDraw.
        view = (View) finder.findRequiredView(source, 2131886618, "field \'showMoreTileContentContainer\'");
        ((HomeFeedTuningMenuHeader) target).showMoreTileContentContainer = view;
        view = (View) finder.findRequiredView(source, 2131886622, "field \'showLessContentContainer\'");
        ((HomeFeedTuningMenuHeader) target).showLessContentContainer = view;
        // Every color below is resolved through the source context's theme, so themed color values
        // follow the view's theme.
        Context context = finder.getContext(source);
        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();

        ((HomeFeedTuningMenuHeader) target).idleTextColor = Utils.getColor(res, theme, 2131820872);
        ((HomeFeedTuningMenuHeader) target).activeTextColor = Utils.getColor(res, theme, 2131820874);
        ((HomeFeedTuningMenuHeader) target).idleIconColor = Utils.getColor(res, theme, 2131820665);
        ((HomeFeedTuningMenuHeader) target).idleBackgroundColor = Utils.getColor(res, theme, 2131820666);
        ((HomeFeedTuningMenuHeader) target).inactiveIconColor = Utils.getColor(res, theme, 2131820664);
        ((HomeFeedTuningMenuHeader) target).lessActiveBackgroundColor = Utils.getColor(res, theme, 2131820661);
        ((HomeFeedTuningMenuHeader) target).moreActiveBackgroundColor = Utils.getColor(res, theme, 2131820662);

        return unbinder;
    }

    protected static class InnerUnbinder<T extends HomeFeedTuningMenuHeader> implements Unbinder {
        private T target;
        /**
         * Kept only so unbind can clear their click listeners; both are set during bind.
         */
        View showLessView;
        View showMoreView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            } else {
                // Clearing the listeners stops a later click from calling into a target whose
                // bindings have been released.
                this.showLessView.setOnClickListener((View.OnClickListener) null);
                this.showLessView = null;
                this.showMoreView.setOnClickListener((View.OnClickListener) null);
                this.showMoreView = null;
                this.target = null;
            }
        }
    }
}
