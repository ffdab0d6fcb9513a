/*
 * Implements Butter Knife's ViewBinder for SimplePostItemView. bind() looks up every required
 * child view and casts it into the row's fields. It attaches one click listener to the flip button
 * and one to the row itself, and both are built from this binder and the target. The returned
 * unbinder clears the fields, then removes both listeners using the views it kept.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;

public class SimplePostItemView$$ViewBinder<T extends SimplePostItemView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131887077, "field 'imageView'"), 2131887077, "field 'imageView'");
    target.titleTextView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131887078, "field 'titleTextView'"), 2131887078, "field 'titleTextView'");
    target.publisherView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131887079, "field 'publisher'"), 2131887079, "field 'publisher'");
    target.commentaryIcon = (FLChameleonImageView) finder.castView((View) finder.findRequiredView(source, 2131887081, "field 'commentaryIcon'"), 2131887081, "field 'commentaryIcon'");
    target.commentaryCount = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131887082, "field 'commentaryCount'"), 2131887082, "field 'commentaryCount'");
    target.commentarySeparator = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131887080, "field 'commentarySeparator'"), 2131887080, "field 'commentarySeparator'");
    View view;
    // The lookup message names both the field and the click method tied to this view. The same
    // view object is kept on the unbinder so its listener can be removed later.
    view = (View) finder.findRequiredView(source, 2131887083, "field 'flipButtonView' and method 'onFlipClicked'");
    target.flipButtonView = (FLChameleonImageView) finder.castView(view, 2131887083, "field 'flipButtonView'");
    unbinder.flipButtonView = view;
    view.setOnClickListener(new SimplePostItemViewFlipClickListener(this, target));
    target.touchFeedbackView = (View) finder.findRequiredView(source, 2131887084, "field 'touchFeedbackView'");
    // The row is stored as rootView so unbind() can detach the row listener without going through
    // the target.
    unbinder.rootView = target;
    // The listener is set on the row itself, so a click anywhere on the row that no child consumes
    // reaches SimplePostItemViewRowClickListener.
    target.setOnClickListener(new SimplePostItemViewRowClickListener(this, target));
    return unbinder;
  }

  protected static class InnerUnbinder<T extends SimplePostItemView> implements Unbinder {
    private T target;

    /**
     * Kept separately from the target's fields because unbind() nulls those first and still needs
     * these views to clear their listeners.
     */
    View flipButtonView;

    View rootView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind() fails here, so each binding can be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.imageView = null;
        target.titleTextView = null;
        target.publisherView = null;
        target.commentaryIcon = null;
        target.commentaryCount = null;
        target.commentarySeparator = null;
        target.flipButtonView = null;
        target.touchFeedbackView = null;
        // Listeners are cleared through the unbinder's own references after the target's fields
        // have been nulled.
        flipButtonView.setOnClickListener(null);
        flipButtonView = null;
        rootView.setOnClickListener(null);
        rootView = null;
        target = null;
    }
  }
}
