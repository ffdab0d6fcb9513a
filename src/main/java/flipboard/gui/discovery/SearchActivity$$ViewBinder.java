/*
 * Connects a SearchActivity to its views: bind finds the search view, list, search box and left
 * button by resource id, casts each into the matching field and wires the button's clicks to
 * onBackButtonClicked. The click listener is a DebouncingOnClickListener, which filters rapid
 * repeat clicks before forwarding them. The returned unbinder keeps both the activity and the
 * button view, so unbind can null the fields and also detach the click listener; after that the
 * unbinder holds nothing, and another call throws.
 */
package flipboard.gui.discovery;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ViewBinder {
  @Override public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    final SearchActivity target = (SearchActivity) targetObject;
    InnerUnbinder<SearchActivity> unbinder = new InnerUnbinder<>(target);
    View view;
    view = (View) finder.findRequiredView(source, 2131887011, "field 'searchView'");
    target.searchView = (FLSearchView) finder.castView(view, 2131887011, "field 'searchView'");
    view = (View) finder.findRequiredView(source, 2131887006, "field 'searchList'");
    target.searchList = (ListView) finder.castView(view, 2131887006, "field 'searchList'");
    view = (View) finder.findRequiredView(source, 2131886559, "field 'searchBox'");
    target.searchBox = (FLSearchEditText) finder.castView(view, 2131886559, "field 'searchBox'");
    view = (View) finder.findRequiredView(source, 2131887013, "field 'leftButton' and method 'onBackButtonClicked'");
    target.leftButton = (ImageButton) finder.castView(view, 2131887013, "field 'leftButton'");
    // Kept on the unbinder so unbind can remove the listener later, after the field on the
    // activity has been cleared.
    unbinder.leftButtonView = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onBackButtonClicked(v);
        }
      });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends SearchActivity> implements Unbinder {
    private T target;

    View leftButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.searchView = null;
        target.searchList = null;
        target.searchBox = null;
        target.leftButton = null;
        // Detaching the listener releases the anonymous class, which holds a reference to the
        // activity.
        leftButtonView.setOnClickListener(null);
        leftButtonView = null;
        target = null;
    }
  }
}
