/*
 * Binds a SharedWithYouFragment's list, refresh layout, empty view and find-friends button to
 * views found under a source by fixed ids, and attaches a debouncing click listener to the button.
 * The returned unbinder nulls those fields and removes the listener. bind must come first, and
 * unbind may run only once, since the first call clears the target.
 */
package flipboard.gui.notifications;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SharedWithYouFragment$$ViewBinder<T extends SharedWithYouFragment>
    implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, final Object targetObject, Object source) {
    SharedWithYouFragment target = (SharedWithYouFragment) targetObject;
    SharedWithYouFragment$$ViewBinder.InnerUnbinder unbinder = new InnerUnbinder<>(target);
    // findRequiredView fails with the quoted description if the layout lacks the id, so the
    // inflated layout must hold all four views.
    target.listView = finder.castView((View)finder.findRequiredView(source, 2131886946, "field 'listView'"), 2131886946, "field 'listView'");
    target.swipeRefreshLayout = finder.castView((View)finder.findRequiredView(source, 2131886945, "field 'swipeRefreshLayout'"), 2131886945, "field 'swipeRefreshLayout'");
    target.emptyView = finder.findRequiredView(source, 2131886947, "field 'emptyView'");
    View view;
    view = finder.findRequiredView(source, 2131886948, "field 'findFriendsButton' and method 'open'");
    target.findFriendsButton = finder.castView(view, 2131886948, "field 'findFriendsButton'");
    // Stored so that unbind can clear the listener on the same view.
    unbinder.boundView = view;
    view.setOnClickListener(new SharedWithYouFragmentFindFriendsClickListener(this, target));
    return unbinder;
  }

  /**
   * Keeps the target until unbind; after the first unbind the target is null.
   */
  protected static class InnerUnbinder<T extends SharedWithYouFragment> implements Unbinder {
    View boundView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Repeated unbinding throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.listView = null;
        target.swipeRefreshLayout = null;
        target.emptyView = null;
        target.findFriendsButton = null;
        boundView.setOnClickListener(null);
        boundView = null;
        target = null;
    }
  }
}
