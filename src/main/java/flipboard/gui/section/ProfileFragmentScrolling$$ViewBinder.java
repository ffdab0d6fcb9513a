/*
 * Binds a ProfileFragmentScrolling to a view tree. It assigns the header view field and attaches
 * debounced click listeners to two required views: one opens the current user's user activity and
 * the other starts the settings screen. bind returns an unbinder that holds those two views. Its
 * unbind clears the header field, detaches both listeners and drops its references, and a second
 * unbind throws IllegalStateException.
 */
package flipboard.gui.section;

import android.content.Intent;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.activities.SettingsActivity;
import flipboard.gui.section.header.ProfileHeaderView;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

public class ProfileFragmentScrolling$$ViewBinder<T extends ProfileFragmentScrolling> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder(target);
        // findRequiredView and castView take a description string, which the library reports if
        // the view with that id is missing or has the wrong type.
        target.headerView = (ProfileHeaderView) finder.castView((View) finder.findRequiredView(source, 2131887098, "field 'headerView'"), 2131887098, "field 'headerView'");
        View view = (View) finder.findRequiredView(source, 2131886948, "method 'onClickFindFriends'");
        unbinder.findFriendsButton = view;
        // The debouncing listener ignores further clicks that arrive before the current one has
        // been handled, so a quick double tap starts only one activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                // The uid is read from the current user at click time, not at bind time.
                ActivityUtil.openUserActivity(target.getActivity(), FlipboardManager.sharedInstance.currentUser.uid, "profile");
            }
        });
        view = (View) finder.findRequiredView(source, 2131887099, "method 'onClickSettings'");
        unbinder.settingsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.startActivity(new Intent(target.getActivity(), SettingsActivity.class));
            }
        });
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ProfileFragmentScrolling> implements Unbinder {
        View findFriendsButton;
        View settingsButton;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target also serves as the "already unbound" flag, which is why it is cleared only
            // after every other reference.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.headerView = null;
            findFriendsButton.setOnClickListener(null);
            findFriendsButton = null;
            settingsButton.setOnClickListener(null);
            settingsButton = null;
            target = null;
        }
    }
}
