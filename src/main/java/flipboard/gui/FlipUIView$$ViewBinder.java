/*
 * Fills FlipUIView's layout fields when ButterKnife binds the view and returns an unbinder that
 * clears them again. The magazine grid component is not bound here; the view builds it itself.
 */
package flipboard.gui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class FlipUIView$$ViewBinder<T extends FlipUIView> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        FlipUIView flipUIView = (FlipUIView) target;
        InnerUnbinder innerUnbinder = new InnerUnbinder<>(flipUIView);
        flipUIView.header = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.header, "field 'header'"), R.id.header, "field 'header'");
        flipUIView.commentary = (FLMentionEditText) finder.castView((View) finder.findRequiredView(source, R.id.commentary, "field 'commentary'"), R.id.commentary, "field 'commentary'");
        flipUIView.magazineGrid = (FLDynamicGridView) finder.castView((View) finder.findRequiredView(source, R.id.magazine_grid, "field 'magazineGrid'"), R.id.magazine_grid, "field 'magazineGrid'");

        flipUIView.twitterShareToggle = (FLChameleonToggleButton) finder.castView((View) finder.findRequiredView(source, R.id.twitter_share_toggle, "field 'twitterShareToggle'"), R.id.twitter_share_toggle, "field 'twitterShareToggle'");
        flipUIView.facebookShareToggle = (FLChameleonToggleButton) finder.castView((View) finder.findRequiredView(source, R.id.facebook_share_toggle, "field 'facebookShareToggle'"), R.id.facebook_share_toggle, "field 'facebookShareToggle'");

        return innerUnbinder;
    }

    /**
     * Holds the view until unbind. Clearing target makes a second unbind throw
     * IllegalStateException.
     */
    protected static class InnerUnbinder<T extends FlipUIView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T t) {
            this.target = t;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.header = null;
            target.commentary = null;
            target.magazineGrid = null;
            target.twitterShareToggle = null;
            target.facebookShareToggle = null;
            target = null;
        }
    }
}
