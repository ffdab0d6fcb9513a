/*
 * Binds the views of a ConfirmEmailHeaderView by id through ButterKnife's Finder and wires the
 * confirm button to confirmEmail. findRequiredView throws if any of the four views is absent, so
 * bind fails as a whole rather than leaving some fields null. The returned InnerUnbinder keeps the
 * target and the button view, so that unbind can clear every bound field and detach the click
 * listener.
 */
package flipboard.gui.section.header;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;

public class ConfirmEmailHeaderView$$ViewBinder<T extends ConfirmEmailHeaderView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);

    target.titleTextView = (FLTextView) finder.castView(finder.findRequiredView(source, 2131886515, "field 'titleTextView'"), 2131886515, "field 'titleTextView'");
    target.messageTextView = (FLTextView) finder.castView(finder.findRequiredView(source, 2131886516, "field 'messageTextView'"), 2131886516, "field 'messageTextView'");
    target.emailEditText = (FLEditText) finder.castView(finder.findRequiredView(source, 2131886517, "field 'emailEditTextView'"), 2131886517, "field 'emailEditTextView'");

    View view;
    // The button is looked up once, and that single view serves both as the confirmButton field
    // and as the click target.
    view = finder.findRequiredView(source, 2131886518, "field 'confirmButtonView' and method 'confirmEmail'");
    target.confirmButton = (FLButton) finder.castView(view, 2131886518, "field 'confirmButtonView'");
    // The unbinder keeps its own reference to the button so unbind can remove the listener after
    // the target's field has been cleared.
    unbinder.confirmButtonView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap does not start two
    // updateEmail requests at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.confirmEmail();
      }
    });

    return unbinder;
  }

  /**
   * Simple helper class to be used
   * to unbind views when needed
   */
  protected static class InnerUnbinder<T extends ConfirmEmailHeaderView> implements Unbinder {
    View confirmButtonView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Clearing twice is treated as a usage error; after the first unbind the target is null
        // and every later call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.titleTextView = null;
        target.messageTextView = null;
        target.emailEditText = null;
        target.confirmButton = null;
        // The listener is removed so the button no longer holds the anonymous listener, which
        // refers to the target.
        confirmButtonView.setOnClickListener(null);
        confirmButtonView = null;
        target = null;
    }
  }
}
