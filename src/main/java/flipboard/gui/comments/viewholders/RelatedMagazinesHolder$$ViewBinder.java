/*
 * Binds RelatedMagazinesHolder's grid field to its view in the item layout and returns an Unbinder
 * that clears that field again.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.StaticMagazineGrid;

public class RelatedMagazinesHolder$$ViewBinder<T extends RelatedMagazinesHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        RelatedMagazinesHolder target = (RelatedMagazinesHolder) targetObject;
        Unbinder innerUnbinder = new InnerUnbinder(target);
        // findRequiredView throws with the field name in its message when the id is missing, and
        // castView checks that the view is a StaticMagazineGrid.
        target.gridView = (StaticMagazineGrid) finder.castView((View) finder.findRequiredView(source, R.id.related_magazines_grid_static, "field 'gridView'"), R.id.related_magazines_grid_static, "field 'gridView'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends RelatedMagazinesHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public void unbind() {
            // A second call throws, because target is nulled at the end of the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.gridView = null;
            target = null;
        }
    }
}
