/*
 * Looks up ProfileActivity's toolbar and fragment container by id in the given source and assigns
 * them to the target's fields. A missing required view fails with the field's name. The returned
 * unbinder nulls both fields and can be used only once.
 */
package flipboard.activities;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class ProfileActivity$$ViewBinder<T extends ProfileActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.fragmentContainer = finder.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ProfileActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Because target is nulled below, a second unbind call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.toolbar = null;
        target.fragmentContainer = null;
        target = null;
    }
  }
}
