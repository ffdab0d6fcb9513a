/*
 * Binds ServiceListActivity's fragment container view for ButterKnife and returns an unbinder that
 * clears it again.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;
import flipboard.app.R;

public class ServiceListActivity$$ViewBinder<T extends ServiceListActivity> implements ViewBinder  {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        ServiceListActivity activity = (ServiceListActivity) target;
        Unbinder innerUnbinder = new InnerUnbinder<>(activity);
        // findRequiredView fails, with the field name as its label, when the layout has no
        // fragment_container view.
        activity.fragmentContainer = (View) finder.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends ServiceListActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Unbinding works once: the target reference is dropped at the end, so a repeated call
            // throws here.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.fragmentContainer = null;
            target = null;
        }
    }
}
