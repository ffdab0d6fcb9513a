/*
 * Binds the hint overlay's required dot view by resource id into its package-visible field and
 * hands back an unbinder that clears that field again.
 */
package flipboard.gui.hints;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class HintOverlayView$$ViewBinder<T extends HintOverlayView> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.dotView = (View) finder.findRequiredView(source, 2131886669, "field 'dotView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends HintOverlayView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * A second call throws, because target is nulled after the first unbind has run.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      doUnbind();
      target = null;
    }

    protected void doUnbind() {
      T target = this.target;
      target.dotView = null;
    }
  }
}
