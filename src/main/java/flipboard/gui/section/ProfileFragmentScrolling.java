/*
 * Shows the current user's profile. When an account is found under "flipboard", it shows a header
 * and a magazine grid; otherwise it shows a sign-in layout. buildView chooses the layout and binds
 * the header through the generated view binders, and onCreateView wraps the result in a
 * FrameLayout so that the account observer can later rebuild the content and swap it in when that
 * account is created or updated. A second observer refreshes the grid when the user's magazines
 * change. The fragment also handles metric and magazine clicks itself.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.activities.UpdateAccountActivity;
import flipboard.gui.FLDynamicGridView;
import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.gui.section.component.MetricBarComponent;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.gui.section.header.ProfileHeaderView;
import flipboard.model.Magazine;
import flipboard.model.Metric;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;

import java.util.List;

public class ProfileFragmentScrolling extends FlipboardPageFragment implements MagazineGridComponent.OnMagazineSelectedListener, MetricBarComponent.OnMetricClickListener {
    /**
     * These are the metric types reported to the header as clickable, and onMetricClick has a case
     * for each of the four.
     */
    private static final List<String> METRIC_TYPES = JavaUtil.asList(new String[]{"articles", "magazineCount", "follower", "favorite"});

    /**
     * Assigned by the generated view binder during ButterKnife.bind in buildView, and used right
     * after binding in both branches.
     */
    protected ProfileHeaderView headerView;
    /**
     * The FrameLayout returned from onCreateView; each rebuild replaces its single child.
     */
    FrameLayout container;
    /**
     * Created only on the account branch of buildView and null until then, so every later use
     * checks for null first.
     */
    MagazineGridComponent magazineGrid;
    /**
     * Both observers are created with the fragment, so the instances added in onCreate are the
     * same ones removed in onDestroy.
     */
    private SectionsAndAccountObserver sectionsAndAccountObserver = new SectionsAndAccountObserver();
    private UserObserver userObserver = new UserObserver();

    public static ProfileFragmentScrolling newInstance() {
        return new ProfileFragmentScrolling();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both observers registered here are removed in onDestroy; keep the two lists in step.
        FlipboardManager.sharedInstance.addObserver(sectionsAndAccountObserver);
        FlipboardManager.sharedInstance.currentUser.addObserver(userObserver);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(getActivity());
        this.container.addView(buildView(inflater, this.container));
        return this.container;
    }

    final View buildView(LayoutInflater inflater, ViewGroup parent) {
        View view;
        User user = FlipboardManager.sharedInstance.currentUser;
        Account account = user.getAccount("flipboard");
        boolean hasFlipboardAccount = account != null;
        if (hasFlipboardAccount) {
            view = inflater.inflate(2130903435, parent, false);
            View headerViewContainer;
            // The header comes from one of two layouts. Only the confirm-email variant needs the
            // hosting activity, which is cast to FlipboardActivity.
            if (ConfirmEmailHeaderView.shouldShowConfirmEmailPrompt(user)) {
                headerViewContainer = inflater.inflate(2130903438, null);
                ConfirmEmailHeaderView confirmEmailHeaderView = (ConfirmEmailHeaderView) headerViewContainer.findViewById(2131886514);
                confirmEmailHeaderView.setActivity((FlipboardActivity) getActivity());
            } else {
                headerViewContainer = inflater.inflate(2130903437, null);
            }
            // In this branch the fragment is bound against the header container rather than the
            // page, since the header view and its buttons are inflated there.
            ButterKnife.bind(this, headerViewContainer);

            FLDynamicGridView dynamicGridView = (FLDynamicGridView) view.findViewById(2131887097);
            magazineGrid = new MagazineGridComponent(dynamicGridView);
            magazineGrid.onMagazineSelectedListener = this;
            // 2131886948 is the find-friends button bound by the view binder.
            if (!FlipboardManager.sharedInstance.getConfigSettings().EnableSuggestedFollows) {
                headerViewContainer.findViewById(2131886948).setVisibility(View.GONE);
            }
            // The header container is handed to the grid component instead of being added to the
            // page view directly.
            magazineGrid.setHeaderView(headerViewContainer);

            // The edit listener starts the account update screen from the clicked view's own
            // context.
            headerView.setOnEditClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    context.startActivity(new Intent(context, UpdateAccountActivity.class));
                }
            });
        } else {
            view = inflater.inflate(2130903436, parent, false);
            // Signed-out branch: the fragment and a login click handler are both bound against the
            // same inflated page.
            ButterKnife.bind(this, view);
            if (!FlipboardManager.sharedInstance.getConfigSettings().EnableSuggestedFollows) {
                view.findViewById(2131886948).setVisibility(View.GONE);
            }
            headerView.setBackgroundColor(-1);
            // A new handler is bound on every build, and its generated binder wires the
            // create-account and login buttons.
            ButterKnife.bind(new AccountLoginViewClickHandler(), view);
        }

        // Shared by both branches. On the signed-out path the account passed on the next line is
        // null.
        headerView.setOnMetricClickListener(this);
        headerView.setAccount(account, user.uid);
        // The signed-out branch creates no grid, so the magazine list is only set when one exists.
        if (magazineGrid != null) {
            magazineGrid.setMagazines(user.getAllMagazines(), true, MagazineGridComponent.SelectionMode.DISABLED);
        }
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FlipboardManager.sharedInstance.removeObserver(sectionsAndAccountObserver);
        FlipboardManager.sharedInstance.currentUser.removeObserver(userObserver);
    }

    @Override
    public final List<String> getClickableMetricTypes() {
        return METRIC_TYPES;
    }

    @Override
    public final void onMetricClick(Metric metric) {
        User user = FlipboardManager.sharedInstance.currentUser;
        // Users without an account get no navigation from metric taps.
        if (!user.hasNoFlipboardAccount()) {
            switch (metric.type) {
                case "articles":
                    ActivityUtil.openFlipboardAccount((Context) getActivity(), "profile");
                    break;
                case "follower":
                    Account account = user.getAccount("flipboard");
                    if (user.uid != null) {
                        // The followers screen receives the uid, the account name and the metric's
                        // raw value.
                        ActivityUtil.openUserFollowers((FlipboardActivity) getActivity(), user.uid, account.getName(), metric.raw, "profile");
                    }
                    break;
                case "favorite":
                    if (user.uid != null) {
                        ActivityUtil.openLikes(getActivity(), user.uid, "profile");
                    }
                    break;
                case "magazineCount":
                    // magazineCount scrolls within this page instead of opening another screen.
                    if (magazineGrid != null) {
                        magazineGrid.scrollToMagazines();
                    }
                    break;
            }
        }
    }

    @Override
    public final void onMagazineSelected(Magazine magazine) {
        ActivityUtil.openMagazine(getActivity(), magazine, "profile");
    }

    @Override
    public final void onCreateMagazineRequested() {
        // 19632 is passed as the request code. The listener checks it, so only an OK result for
        // this request schedules the scroll to the newest magazine.
        ActivityUtil.startCreateMagazine((FlipboardActivity) getActivity(), "profile", false, null, null, 19632, new FlipboardActivity.ActivityResultListener() {
            @Override
            public final void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 19632 && resultCode == Activity.RESULT_OK) {
                    // The scroll is posted on the container with a 400 ms delay instead of running
                    // inside the result callback.
                    container.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            magazineGrid.scrollToLastMagazine();
                        }
                    }, 400);
                }
            }
        });
    }

    class SectionsAndAccountObserver implements Observer {
        @Override
        public final void onNotify(Object observable, Object message, Object data) {
            FlipboardManager.SectionsAndAccountMessage sectionsAndAccountMessage = (FlipboardManager.SectionsAndAccountMessage) message;
            // Only the account-created and account-updated messages rebuild the view; all other
            // messages are ignored.
            if (sectionsAndAccountMessage == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED || sectionsAndAccountMessage == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment that is no longer attached has no activity, so the rebuild is
                        // skipped in that case.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // The new view is built before the old one is removed. buildView
                            // rebinds headerView and, on the account branch, replaces
                            // magazineGrid.
                            View view = buildView(LayoutInflater.from(activity), container);
                            container.removeAllViews();
                            container.addView(view);
                        }
                    }
                });
            }
        }
    }

    class UserObserver implements Observer {
        @Override
        public final void onNotify(Object observable, Object message, Object data) {
            // The user is taken from the observable, so the grid shows the magazines of the user
            // that sent the notification.
            final User user = (User) observable;
            if (((User.Message) message) == User.Message.MAGAZINES_CHANGED) {
                // The grid update is posted to the main thread because notifications may arrive on
                // another thread.
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (magazineGrid != null) {
                            magazineGrid.setMagazines(user.getAllMagazines(), true, MagazineGridComponent.SelectionMode.DISABLED);
                        }
                    }
                });
            }
        }
    }

    protected class AccountLoginViewClickHandler {

        // Gives the generated view binder access to the enclosing fragment
        ProfileFragmentScrolling getFragment() {
            return ProfileFragmentScrolling.this;
        }
    }
}
