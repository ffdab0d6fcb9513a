/*
 * Binds the fragment's scan view to a click listener and returns an unbinder that drops its
 * references to the fragment and the view when unbind is called.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class FlipboardAuthenticatorFragment$$ViewBinder<T extends FlipboardAuthenticatorFragment> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    FlipboardAuthenticatorFragment fragment = (FlipboardAuthenticatorFragment) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(fragment);
    View view;
    // findRequiredView fails when the view is absent, and the description string names this
    // binding in that error.
    view = finder.findRequiredView(source, 2131886653, "method 'onClickScanQrCode'");
    unbinder.view = view;
    view.setOnClickListener(new FlipboardAuthenticatorFragmentScanClickListener(this, fragment));
    return unbinder;
  }

  protected static class InnerUnbinder<T extends FlipboardAuthenticatorFragment> implements Unbinder {
    private T target;

    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    public void unbind() {
      // A second unbind call throws, because the first one nulls the target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      
      
      target = null;
      view = null;
    }
  }
}
