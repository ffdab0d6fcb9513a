/*
 * Binds a list row's views into a TocDrawerListFragment.Holder and clears them again. bind looks
 * up each required view in source by id, casts it, and stores it in the holder's text and image
 * fields. It returns an InnerUnbinder that keeps the holder so those fields can be nulled later.
 */
package flipboard.gui.personal;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public class TocDrawerListFragment$Holder$$ViewBinder<T extends flipboard.gui.personal.TocDrawerListFragment.Holder> implements ViewBinder<T> {
  @Override public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<T>(target);
    target.text = finder.castView(finder.findRequiredView(source, 2131887130, "field 'text'"), 2131887130, "field 'text'");
    target.image = finder.castView(finder.findRequiredView(source, 2131887129, "field 'image'"), 2131887129, "field 'image'");
    return unbinder;
  }

  /**
   * Holds the bound holder until unbind. It then nulls the holder reference, so a second unbind
   * reaches the null check and throws.
   */
  protected static class InnerUnbinder<T extends flipboard.gui.personal.TocDrawerListFragment.Holder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // The target is null only after an earlier unbind, so each unbinder can clear its bindings
        // exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.text = null;
        target.image = null;
        target = null;
    }
  }
}
