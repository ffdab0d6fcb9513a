/*
 * Hosts the notifications page inside a FrameLayout whose single child depends on the current
 * user. Users without a Flipboard account see either an email-subscription view or a login prompt
 * with create-account and login buttons, and other users get a pager of notification sub-tabs. A
 * FlipboardManager observer, registered from onCreate to onDestroy, rebuilds that child when an
 * account is created. Resume and pause calls are forwarded to the current sub-tab fragment.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.EmailSubscriptionView;
import flipboard.gui.FLTextView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;

import java.util.Locale;

public class NotificationSubTabsFragment extends FlipboardPageFragment {
    /**
     * Computed once at class load. It is true only outside the China build when the default
     * locale's language is English, and it picks the email-subscription view over the login
     * prompt.
     */
    public static boolean useEmailSubscriptionView = ! FlipboardManager.isChinaBuild && Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;

    private NotificationsTabPagerAdapter pagerAdapter;
    private SectionsAndAccountObserver observer = new SectionsAndAccountObserver();
    FrameLayout container;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container stays as the fragment's root, so the observer can later swap its content
        // without recreating the fragment's view.
        this.container = new FrameLayout(getActivity());
        View contentView = createContentView(inflater, this.container);
        this.container.addView(contentView);
        return this.container;
    }

    /**
     * Returns null when there is no current user. pagerAdapter is set only in the sub-tabs branch;
     * the other branches leave it null on first build, and onResume, setResumed and setPaused
     * check for that.
     */
    final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = null;
        User user = FlipboardManager.sharedInstance.currentUser;
        if (user != null) {
            if (user.hasNoFlipboardAccount()) {
                if (useEmailSubscriptionView) {
                    String heading = FlipboardApplication.instance.getString(R.string.notifications);
                    String description = FlipboardApplication.instance.getString(R.string.notifications_email_description);
                    String fragmentName = "notification_list";
                    contentView = EmailSubscriptionView.create((FlipboardActivity) getActivity(), heading, description, fragmentName);
                } else {
                    contentView = inflater.inflate(R.layout.account_login_view, container, false);
                    ((FLTextView) contentView.findViewById(R.id.header_text)).setText(FlipboardApplication.instance.getString(R.string.notifications_need_account_message));
                    AccountLoginViewClickHandler handler = new AccountLoginViewClickHandler();
                    // The click handler is bound instead of the fragment, so viewPager and
                    // slidingTabLayout are not set for this layout.
                    ButterKnife.bind(handler, contentView);
                }
            } else {
                contentView = inflater.inflate(R.layout.notification_subtabs_fragment, container, false);
                ButterKnife.bind(this, contentView);
                pagerAdapter = new NotificationsTabPagerAdapter(getChildFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                slidingTabLayout.setViewPager(1, viewPager, pagerAdapter);
                slidingTabLayout.setSelectedIndicatorColors(0);
            }
        }
        return contentView;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // switch to targeted tab
        FragmentActivity activity = getActivity();
        // The intent extra holds a page type rather than a position, and indexOfValue maps it to
        // the pager index. Without the extra (-1) or without a pager, the current tab is kept.
        int tabId = activity.getIntent().getIntExtra("extra_notification_subtab", -1);
        if (tabId != -1 && pagerAdapter != null) {
            int index = pagerAdapter.pageTypes.indexOfValue(tabId);
            viewPager.setCurrentItem(index, false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer added here is removed in onDestroy().
        FlipboardManager.sharedInstance.addObserver(observer);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FlipboardManager.sharedInstance.removeObserver(observer);
    }

    @Override
    public final void setResumed(boolean resumed) {
        super.setResumed(resumed);
        // The enter event is submitted on every call, whether resumed is true or false.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "notification_list").submit();

        // Forwards the state only to the current sub-fragment, and only when it is resumed.
        FlipboardPageFragment subFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
        if (subFragment != null && subFragment.isResumed()) {
            subFragment.setResumed(resumed);
        }

        // Remove marker to show notification tab unread indicator once.
        if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("pref_key_show_notifications_unread_indicator_once", false)) {
            FlipboardManager.sharedInstance.settingsPrefs.edit()
                    .putBoolean("pref_key_show_notifications_unread_indicator_once", false)
                    .apply();
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        // The sub-fragment is paused before this fragment's own state changes, the reverse of the
        // order in setResumed, and it is skipped when it is not resumed.
        FlipboardPageFragment subFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
        if (subFragment != null && subFragment.isResumed()) {
            subFragment.setPaused(paused);
        }
        super.setPaused(paused);
    }

    class SectionsAndAccountObserver implements Observer {
        @Override
        public final void onNotify(Object observable, Object message, Object object) {
            // Only the account-created message matters. The rebuild is posted to the main thread
            // because it replaces views, and it is skipped when the fragment is no longer attached
            // to an activity.
            if ((FlipboardManager.SectionsAndAccountMessage) message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                final NotificationSubTabsFragment fragment = NotificationSubTabsFragment.this;
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = fragment.getActivity();
                        if (activity != null) {
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            View newContentView = fragment.createContentView(inflater, fragment.container);
                            // The new content is built before the old content is removed from the
                            // container.
                            fragment.container.removeAllViews();
                            fragment.container.addView(newContentView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Target of the ButterKnife binding for the login prompt. Both buttons open account selection
     * with the notification_list source and differ only in the boolean: false for create-account,
     * true for login.
     */
    class AccountLoginViewClickHandler {
        void onClickCreateAccount(View v) {
            ActivityUtil.openAccountSelection(getActivity(), false, "notification_list");
        }

        void onClickLogin(View v) {
            ActivityUtil.openAccountSelection(getActivity(), true, "notification_list");
        }
    }
}
