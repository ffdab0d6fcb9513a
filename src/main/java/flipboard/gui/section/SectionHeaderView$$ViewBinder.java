/*
 * Binds SectionHeaderView's bottomLineView field to its child view by resource id and returns an
 * unbinder that clears the field again.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SectionHeaderView$$ViewBinder<T extends SectionHeaderView> implements ViewBinder<T> {

    @Override
    public final             Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder(target);
        // findRequiredView is given the field name so that a missing view fails with an error that
        // names it.
        target.bottomLineView = (View) finder.findRequiredView(source, 2131887029, "field 'bottomLineView'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends SectionHeaderView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // unbind nulls target, so a second call throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.bottomLineView = null;
            target = null;
        }
    }
}
