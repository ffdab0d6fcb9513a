/*
 * Wires the two buttons of the profile login layout to open account selection for the presenter's
 * activity, and returns an unbinder that detaches them again. The binder takes the handler as
 * target and the inflated login view as source. Each button gets a ButterKnife debouncing listener
 * that reaches the activity through getPresenter(). Both listeners pass "profile" as the source,
 * and they differ only in the boolean flag. unbind may run once per bind.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.util.ActivityUtil;

public class ProfilePresenter$AccountLoginViewClickHandler$$ViewBinder<T extends ProfilePresenter.AccountLoginViewClickHandler> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        final ProfilePresenter.AccountLoginViewClickHandler accountLoginViewClickHandler = (ProfilePresenter.AccountLoginViewClickHandler) target;
        InnerUnbinder<ProfilePresenter.AccountLoginViewClickHandler> innerUnbinder = new InnerUnbinder<>(accountLoginViewClickHandler);
        // findRequiredView fails with an error naming this binding if the layout has no such view,
        // so the login layout must contain both button ids.
        innerUnbinder.createAccountButton = finder.findRequiredView(source, R.id.button_create_account, "method 'onClickCreateAccount'");
        innerUnbinder.createAccountButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                // The create-account button passes false, while the login button below passes
                // true; this flag is the only difference between the two actions.
                ActivityUtil.openAccountSelection(accountLoginViewClickHandler.getPresenter().activity, false, "profile");
            }
        });
        innerUnbinder.loginButton = finder.findRequiredView(source, R.id.button_login, "method 'onClickLogin'");
        innerUnbinder.loginButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                ActivityUtil.openAccountSelection(accountLoginViewClickHandler.getPresenter().activity, true, "profile");
            }
        });
        return innerUnbinder;
    }

    /**
     * Holds the bound views so unbind can clear their listeners; target doubles as the
     * bound-or-cleared flag.
     */
    protected static class InnerUnbinder<T extends ProfilePresenter.AccountLoginViewClickHandler> implements Unbinder {
        View createAccountButton;
        View loginButton;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Because target is set to null at the end, a second unbind call throws instead of
            // touching views that were already cleared.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            createAccountButton.setOnClickListener(null);
            createAccountButton = null;
            loginButton.setOnClickListener(null);
            loginButton = null;
            target = null;
        }
    }
}
