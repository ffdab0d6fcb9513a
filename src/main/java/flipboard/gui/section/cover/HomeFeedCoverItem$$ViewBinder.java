/*
 * Binds the seven child views of HomeFeedCoverItem by id and returns an unbinder that clears them.
 * Each lookup uses findRequiredView, which fails if the id is missing from the inflated layout.
 * Typed fields also go through castView, which fails on a type mismatch. HomeFeedCoverItem calls
 * ButterKnife.bind right after inflating its layout, so all seven views are present by then.
 */
package flipboard.gui.section.cover;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionSmall;

public class HomeFeedCoverItem$$ViewBinder<T extends HomeFeedCoverItem> implements ViewBinder {
  @Override public final Unbinder bind(final Finder finder, Object targetObject, Object source) {
    HomeFeedCoverItem target = (HomeFeedCoverItem) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder(target);
    // Plain View fields skip castView, since any found view fits.
    target.caretWrapper = (View) finder.findRequiredView(source, 2131886702, "field 'caretWrapper'");
    target.caretIcon = (FLChameleonImageView) finder.castView(finder.findRequiredView(source, 2131886703, "field 'caretIcon'"), 2131886703, "field 'caretIcon'");
    target.itemImageView = (FLMediaView) finder.castView(finder.findRequiredView(source, 2131886698, "field 'itemImageView'"), 2131886698, "field 'itemImageView'");
    target.titleTextView = (FLStaticTextView) finder.castView(finder.findRequiredView(source, 2131886699, "field 'titleTextView'"), 2131886699, "field 'titleTextView'");
    target.attributionSmall = (AttributionSmall) finder.castView(finder.findRequiredView(source, 2131886700, "field 'attributionSmall'"), 2131886700, "field 'attributionSmall'");
    target.rippleView = (View) finder.findRequiredView(source, 2131886701, "field 'rippleView'");
    target.logoView = (ImageView) finder.castView(finder.findRequiredView(source, 2131886704, "field 'logoView'"), 2131886704, "field 'logoView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends HomeFeedCoverItem> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // The unbinder works once; a second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.caretWrapper = null;
        target.caretIcon = null;
        target.itemImageView = null;
        target.titleTextView = null;
        target.attributionSmall = null;
        target.rippleView = null;
        target.logoView = null;
        // Clearing target releases the item view and marks the bindings as cleared.
        target = null;
    }
  }
}
