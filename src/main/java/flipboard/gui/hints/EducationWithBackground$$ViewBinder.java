/*
 * Binds EducationWithBackground's background and main child views by id, without any type cast,
 * and returns an Unbinder that nulls both.
 */
package flipboard.gui.hints;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class EducationWithBackground$$ViewBinder<T extends EducationWithBackground> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);

    View view;
    view = (View) finder.findRequiredView(source, 2131886602, "field 'background'");
    // Kept as plain View; callers such as the pager adapter cast it to whatever type their layout
    // puts there.
    target.background = view;

    view = (View) finder.findRequiredView(source, 2131886603, "field 'main'");
    target.main = view;

      return unbinder;
    }

  protected static class InnerUnbinder<T extends EducationWithBackground> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        // A second unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.background = null;
        target.main = null;
        target = null;
    }
  }
}
