/*
 * Wires the two buttons of the account login view to AccountLoginViewClickHandler through
 * ButterKnife. bind finds the create-account and login views by id and gives each a debouncing
 * click listener that calls the matching handler method. The returned unbinder keeps both views so
 * unbind can remove their listeners before dropping its references, and a second unbind throws.
 */
package flipboard.gui.notifications;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class NotificationSubTabsFragment$AccountLoginViewClickHandler$$ViewBinder<T extends NotificationSubTabsFragment.AccountLoginViewClickHandler> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        // Declared final so the anonymous listeners below can call into the handler.
        final NotificationSubTabsFragment.AccountLoginViewClickHandler target = (NotificationSubTabsFragment.AccountLoginViewClickHandler) targetObject;
        InnerUnbinder unbinder = new InnerUnbinder(target);
        View targetView;
        targetView = (View) finder.findRequiredView(source, R.id.create_account, "method 'onClickCreateAccount'");
        // The view is stored on the unbinder because unbind must later remove this listener, and
        // the handler has no field for it.
        unbinder.createAccountButton = targetView;
        ((View) targetView).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onClickCreateAccount(view);
            }
        });
        targetView = (View) finder.findRequiredView(source, R.id.login, "method 'onClickLogin'");
        unbinder.loginButton = targetView;
        ((View) targetView).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onClickLogin(view);
            }
        });

        return unbinder;
    }

    protected static class InnerUnbinder<T extends NotificationSubTabsFragment.AccountLoginViewClickHandler> implements Unbinder {
        private T target;
        View createAccountButton;
        View loginButton;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            createAccountButton.setOnClickListener(null);
            createAccountButton = null;
            loginButton.setOnClickListener(null);
            loginButton = null;
            target = null;
        }
    }
}
