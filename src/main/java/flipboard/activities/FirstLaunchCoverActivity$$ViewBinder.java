/*
 * Binds FirstLaunchCoverActivity's views and click handlers. bind looks up the required views by
 * id, casts them into the target's fields, and installs debouncing click listeners for sign-in,
 * cover and continue. It returns an InnerUnbinder that holds the views with listeners, so unbind
 * can detach those listeners and null the target's view fields. A second unbind throws.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.abtest.testcase.FirstLaunchTest;
import flipboard.app.R;
import flipboard.gui.PanningImageView;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

public class FirstLaunchCoverActivity$$ViewBinder<T extends FirstLaunchCoverActivity> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder innerUnbinder = new InnerUnbinder(target);
        target.coverImageView = (PanningImageView) finder.castView((View) finder.findRequiredView(source, R.id.first_launch_cover_image, "field 'coverImageView'"), R.id.first_launch_cover_image, "field 'coverImageView'");
        // The sign-in view is both stored in signInTextView and given a click listener, so one
        // lookup serves both.
        View view = (View) finder.findRequiredView(source, R.id.first_launch_sign_in_view, "field 'signInTextView' and method 'onClickSignIn'");
        target.signInTextView = (TextView) finder.castView(view, R.id.first_launch_sign_in_view, "field 'signInTextView'");
        innerUnbinder.signInView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                FirstLaunchCoverActivity activity = target;
                // Setting signInClicked lets the activity's onPause report success. An OK result
                // for request 1337 closes the cover activity.
                activity.signInClicked = true;
                ActivityUtil.startAccountSelectionForResult(activity, true, true, "first_launch", 1337);
            }
        });
        target.introTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.first_launch_intro_view, "field 'introTextView'"), R.id.first_launch_intro_view, "field 'introTextView'");
        target.tosAndPrivacyTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.first_launch_tos_and_privacy_view, "field 'tosAndPrivacyTextView'"), R.id.first_launch_tos_and_privacy_view, "field 'tosAndPrivacyTextView'");
        View coverView = (View) finder.findRequiredView(source, R.id.cover_container, "method 'onClickCover'");
        innerUnbinder.coverView = coverView;
        coverView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                FirstLaunchCoverActivity.onClickCover();
            }
        });
        View continueView = (View) finder.findRequiredView(source, R.id.continue_view, "method 'onClickContinue'");
        innerUnbinder.continueView = continueView;
        continueView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                FirstLaunchCoverActivity activity = target;
                activity.continueClicked = true;
                boolean anonymous = FlipboardManager.instance.currentUser.isAnonymous();
                // Anonymous users may be asked to sign up before picking topics
                if (!FlipboardManager.instance.hasPendingFlag && anonymous && FirstLaunchTest.isSignUpBeforePickingTopics()) {
                    activity.awaitingSignUp = true;
                    ActivityUtil.startAccountSelectionForResult(activity, false, true, "first_launch", 1338);
                } else {
                    // In every other case the in-app picker opens directly.
                    ActivityUtil.openInAppPicker(activity, false, "first_launch");
                }
            }
        });
        return innerUnbinder;
    }

    /**
     * Holds the target and the three views that received listeners, so unbind can release them.
     */
    protected static class InnerUnbinder<T extends FirstLaunchCoverActivity> implements Unbinder {
        View continueView;
        View coverView;
        private T target;
        View signInView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target also marks whether bindings are live. It is nulled at the end, so a second
            // unbind fails here.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.coverImageView = null;
            target.signInTextView = null;
            target.introTextView = null;
            target.tosAndPrivacyTextView = null;
            continueView.setOnClickListener(null);
            continueView = null;
            coverView.setOnClickListener(null);
            coverView = null;
            signInView.setOnClickListener(null);
            signInView = null;
            target = null;
        }
    }
}
