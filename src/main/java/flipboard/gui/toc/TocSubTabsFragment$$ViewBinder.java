/*
 * Finds the pager and the sliding tab layout in the inflated view by id and stores them in the
 * fragment's viewPager and tabLayout fields, failing with the quoted field name if either view is
 * missing. The returned unbinder clears both fields and then its own target, so a second unbind
 * throws IllegalStateException.
 */
package flipboard.gui.toc;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.tabs.SlidingTabLayout;

public class TocSubTabsFragment$$ViewBinder<T extends TocSubTabsFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, 2131887138, "field 'pager'");
    target.viewPager = finder.castView(view, 2131887138, "field 'pager'");
    view = finder.findRequiredView(source, 2131887139, "field 'slidingTabLayout'");
    target.tabLayout = finder.castView(view, 2131887139, "field 'slidingTabLayout'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends TocSubTabsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.viewPager = null;
        target.tabLayout = null;
        target = null;
    }
  }
}
