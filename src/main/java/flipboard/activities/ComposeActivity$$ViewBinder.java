package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;
import flipboard.app.R;

/**
 * Binds the toolbar. It is a required view, so the layout must contain the toolbar id.
 */
public class ComposeActivity$$ViewBinder<T extends flipboard.activities.ComposeActivity>
        implements ViewBinder<T> {

    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        View view;
        // compose_activity is shared with GenericFragmentActivity, which finds the toolbar by this id
        view = finder.findRequiredView(source, 2131886258, "field 'toolbar'");
        target.toolbar = finder.castView(view, 2131886258, "field 'toolbar'");

        return unbinder;
    }

    protected static class InnerUnbinder<T extends flipboard.activities.ComposeActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.toolbar = null;
            target = null;
        }
    }
}
