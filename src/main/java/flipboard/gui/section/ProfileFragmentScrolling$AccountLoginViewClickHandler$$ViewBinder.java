/*
 * Attaches debounced click listeners to two required views in the signed-out profile layout. Both
 * open account selection from the enclosing fragment's activity with the source "profile"; the
 * first passes false and the second passes true. The returned unbinder detaches both listeners and
 * clears its references, and it throws IllegalStateException if unbind runs again.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.util.ActivityUtil;

public class ProfileFragmentScrolling$AccountLoginViewClickHandler$$ViewBinder<T extends ProfileFragmentScrolling.AccountLoginViewClickHandler> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder(target);
        View view = (View) finder.findRequiredView(source, 2131886525, "method 'onClickCreateAccount'");
        unbinder.createAccountButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                // The handler has no activity of its own, so the activity is reached through
                // getFragment and is read at click time rather than when the views are bound.
                ActivityUtil.openAccountSelection(target.getFragment().getActivity(), false, "profile");
            }
        });
        view = (View) finder.findRequiredView(source, 2131886526, "method 'onClickLogin'");
        unbinder.loginButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                ActivityUtil.openAccountSelection(target.getFragment().getActivity(), true, "profile");
            }
        });
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ProfileFragmentScrolling.AccountLoginViewClickHandler> implements Unbinder {
        View createAccountButton;
        View loginButton;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Here target is used only as the "already unbound" flag and is cleared last.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            createAccountButton.setOnClickListener(null);
            createAccountButton = null;
            loginButton.setOnClickListener(null);
            loginButton = null;
            target = null;
        }
    }
}
