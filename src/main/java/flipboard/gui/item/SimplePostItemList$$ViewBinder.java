/*
 * Implements Butter Knife's ViewBinder for SimplePostItemList. bind() looks up the required
 * toolbar view and reads two pixel dimensions from resources into the list's fields. The returned
 * unbinder later clears the toolbar reference.
 */
package flipboard.gui.item;

import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class SimplePostItemList$$ViewBinder<T extends SimplePostItemList> implements ViewBinder<T> {
    @Override public final Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder(target);
        target.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, 2131887085, "field 'toolbar'"), 2131887085, "field 'toolbar'");
        Resources res = finder.getContext(source).getResources();
        // These two values must be set before the list sizes its rows, because addItemViews()
        // divides by itemHeight.
        target.reservedSpace = res.getDimensionPixelSize(2131689525);
        target.itemHeight = res.getDimensionPixelSize(2131689934);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends SimplePostItemList> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind() fails here. Only the toolbar is cleared; the two dimension ints
            // keep their values.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.toolbar = null;
            target = null;
        }
    }
}
