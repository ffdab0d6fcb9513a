/*
 * Connects a DiscoveryFragment to its views: bind looks up the list and the search box in the
 * source by resource id, casts each to its field type and stores it in the fragment, then returns
 * an unbinder that holds the fragment. Calling unbind nulls both fields, so it must come after the
 * fragment stops using them.
 */
package flipboard.gui.discovery;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class DiscoveryFragment$$ViewBinder<T extends DiscoveryFragment> implements ViewBinder {
  @Override public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    DiscoveryFragment target = (DiscoveryFragment) targetObject;
    InnerUnbinder<DiscoveryFragment> unbinder = new InnerUnbinder<>(target);
    View view;
    view = (View) finder.findRequiredView(source, 2131886658, "field 'searchList'");
    target.searchList = (ListView) finder.castView(view, 2131886658, "field 'searchList'");
    view = (View) finder.findRequiredView(source, 2131886657, "field 'searchBox'");
    target.searchBox = (FLTextView) finder.castView(view, 2131886657, "field 'searchBox'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends DiscoveryFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran, so a second call throws instead of passing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.searchList = null;
        target.searchBox = null;
        target = null;
    }
  }
}
