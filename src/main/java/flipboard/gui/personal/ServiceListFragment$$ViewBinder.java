/*
 * Looks up the fragment's toolbar and service list inside the inflated root and stores them in the
 * target's fields. The returned unbinder later nulls those same fields. bind must run before
 * either field is read, and each bind supports one unbind.
 */
package flipboard.gui.personal;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ServiceListFragment$$ViewBinder<T extends flipboard.gui.personal.ServiceListFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first and holds the same target that the following lookups write
    // into.
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View toolbarView;
    toolbarView = finder.findRequiredView(source, 2131886258, "field 'toolbar'");
    target.toolbar = finder.castView(toolbarView, 2131886258, "field 'toolbar'");
    View serviceListView;
    serviceListView = finder.findRequiredView(source, 2131886538, "field 'serviceList'");
    target.serviceList = finder.castView(serviceListView, 2131886538, "field 'serviceList'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends flipboard.gui.personal.ServiceListFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws instead of passing silently, because the first call nulls target
        // at its end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.toolbar = null;
        target.serviceList = null;
        target = null;
    }
  }
}
