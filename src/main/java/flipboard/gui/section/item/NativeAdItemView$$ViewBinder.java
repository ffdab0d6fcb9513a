/*
 * Wires NativeAdItemView's fields to its inflated child views with ButterKnife: each view is
 * looked up by resource id, required to exist and cast to its field type. The call-to-action
 * button also gets a click listener that calls the target's onClick. The returned unbinder keeps
 * that button so unbind can clear the listener.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLButton;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;

public class NativeAdItemView$$ViewBinder<T extends NativeAdItemView> implements ViewBinder<T> {
  @Override public final Unbinder bind(Finder finder, T target, Object source) {
    NativeAdItemView target$ = target;
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // findRequiredView throws when the id has no view, and the description string names the field
    // in that error; castView checks the view's type the same way.
    target$.promotedCaretWrapper = (View) finder.findRequiredView(source, 2131886828, "field 'promotedCaretWrapper'");
    target$.promotedCaret = (FLChameleonImageView) finder.castView((View) finder.findRequiredView(source, 2131886829, "field 'promotedCaret'"), 2131886829, "field 'promotedCaret'");
    target$.promotedTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886830, "field 'promotedTextView'"), 2131886830, "field 'promotedTextView'");
    View view;
    view = (View) finder.findRequiredView(source, 2131886831, "field 'callToActionButton' and method 'onCallToActionClick'");
    target$.callToActionButton = (FLButton) finder.castView(view, 2131886831, "field 'callToActionButton'");
    unbinder.targetView = view;
    // The debouncing listener drops clicks that arrive right after an earlier one, so quick repeat
    // taps reach onClick once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target$.onClick(p0);
      }
    });
    target$.container = (ViewGroup) finder.castView((View) finder.findRequiredView(source, 2131886827, "field 'container'"), 2131886827, "field 'container'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends NativeAdItemView> implements Unbinder {
    private T target;

    View targetView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws because target is cleared on the first. Only the button's
        // listener and these references are released; the target's view fields stay set.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        targetView.setOnClickListener(null);
        targetView = null;
        target = null;
    }
  }
}
