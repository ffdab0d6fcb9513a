/*
 * Binds ContributorGetStartedView's message text and attaches a debounced click listener to its
 * get-started button. The Unbinder keeps the button so unbind can detach that listener.
 */
package flipboard.gui.hints;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class ContributorGetStartedView$$ViewBinder<T extends ContributorGetStartedView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);

    View view = (View) finder.findRequiredView(source, 2131886600, "field 'message'");
    target.message = (FLTextView) finder.castView(view, 2131886600, "field 'message'");

    view = (View) finder.findRequiredView(source, 2131886601, "method 'onGetStartedButtonClick'");
    // Held on the unbinder rather than on the target, since the view has no field for the button.
    unbinder.getStartedButton = view;
    view.setOnClickListener(new ContributorGetStartedViewButtonClickListener(this, target));

      return unbinder;
    }

  protected static class InnerUnbinder<T extends ContributorGetStartedView> implements Unbinder {
    private T target;

    View getStartedButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.message = null;
        // Detaches the listener before dropping the reference, so the button no longer calls into
        // the released view.
        getStartedButton.setOnClickListener(null);
        getStartedButton = null;
        target = null;
    }
  }
}
