/*
 * Builds the current user's profile screen and keeps it current while observers are registered.
 * createView wraps the content in a FrameLayout so that createContentView can later rebuild the
 * content and swap it in. A user with a "flipboard" account gets a magazine grid with a
 * confirm-email header or a metrics header; any other user gets a login layout. After
 * registerObservers, account creation or update rebuilds the content, and a magazine change
 * refreshes the grid. createView must run before notifications arrive, because the rebuild uses
 * container. Metric, magazine and create-magazine actions open activities tagged "profile".
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLDynamicGridView;
import flipboard.gui.FLTextView;
import flipboard.gui.MetricBar;
import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.gui.section.component.MetricBarComponent;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.model.Magazine;
import flipboard.model.Metric;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;

import java.util.List;

public class ProfilePresenter implements MagazineGridComponent.OnMagazineSelectedListener, MetricBarComponent.OnMetricClickListener {
    /**
     * The metric types onMetricClick acts on, returned by getClickableMetricTypes. Any other type is
     * ignored.
     */
    private static final List<String> METRIC_NAMES = JavaUtil.asList(new String[]{"articles", "magazineCount", "follower", "favorite"});
    /**
     * Assigned only when content is built for a user with a flipboard account; it stays null until
     * then, which is why every use checks it.
     */
    MagazineGridComponent gridComponent;
    /**
     * Created by createView and kept, so that a rebuild replaces only its child and not the view
     * handed to the caller.
     */
    FrameLayout container;
    private SectionsAndAccountObserver sectionsAndAccountObserver = new SectionsAndAccountObserver();
    private UserObserver userObserver = new UserObserver();
    /**
     * Also read by the generated login binder through AccountLoginViewClickHandler.getPresenter().
     */
    FlipboardActivity activity;

    public ProfilePresenter(FlipboardActivity flipboardActivity) {
        this.activity = flipboardActivity;
    }

    /**
     * Must be paired with unregisterObservers, which removes these same observer instances.
     */
    public final void registerObservers() {
        FlipboardManager.instance.addObserver(this.sectionsAndAccountObserver);
        FlipboardManager.instance.currentUser.addObserver(this.userObserver);
    }

    public final View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        this.container = new FrameLayout(this.activity);
        this.container.addView(createContentView(layoutInflater, viewGroup));
        return this.container;
    }

    /**
     * Chooses the layout from the current user's "flipboard" account and returns a detached view;
     * the caller attaches it.
     */
    final View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View headerView;
        User user = FlipboardManager.instance.currentUser;
        Account account = user.getAccount("flipboard");
        boolean hasAccount = account != null;
        View contentView;
        if (hasAccount) {
            contentView = layoutInflater.inflate(R.layout.fragment_grid_magazine_list, viewGroup, false);
            this.gridComponent = new MagazineGridComponent((FLDynamicGridView) contentView.findViewById(R.id.magazine_grid));
            this.gridComponent.onMagazineSelectedListener = this;
            // The confirm-email prompt takes the place of the metrics header rather than being
            // added above it.
            if (ConfirmEmailHeaderView.shouldShowConfirmEmailPrompt(user)) {
                View confirmEmailHeader = layoutInflater.inflate(R.layout.confirm_email_header, null);
                ConfirmEmailHeaderView confirmEmailHeaderView = (ConfirmEmailHeaderView) confirmEmailHeader.findViewById(R.id.user_unconfirmed_card);
                confirmEmailHeaderView.setActivity(this.activity);
                headerView = confirmEmailHeader;
            } else {
                headerView = layoutInflater.inflate(R.layout.fragment_grid_magazine_list_header, null);
                MetricBar metricBar = (MetricBar) headerView.findViewById(R.id.metrics);
                MetricBarComponent metricBarComponent = new MetricBarComponent(metricBar, 4);
                // Metrics are bound to the user's uid, and clicks on them come back to
                // onMetricClick.
                metricBarComponent.bindMetrics(user.uid);
                metricBarComponent.setMetricClickListener(this);
                FLTextView subtitleView = (FLTextView) headerView.findViewById(R.id.header_subtitle);
                UserService userService = account.userService;
                // With no user service the subtitle keeps whatever text the layout gives it.
                if (userService != null) {
                    subtitleView.setText(userService.description);
                }
            }
            this.gridComponent.setHeaderView(headerView);
        } else {
            View loginView = layoutInflater.inflate(R.layout.fragment_grid_magazine_list_login, viewGroup, false);
            // The presenter itself is bound to the login view first, then the click handler is
            // bound next, so its generated binder wires the create-account and login buttons.
            ButterKnife.bind(this, loginView);
            if (!FlipboardManager.instance.getConfigSettings().EnableSuggestedFollows) {
                // The suggest button is hidden when the config disables suggested follows.
                loginView.findViewById(R.id.button_suggest_accounts).setVisibility(View.GONE);
            }
            ButterKnife.bind(new AccountLoginViewClickHandler(), loginView);
            contentView = loginView;
        }
        // Fills the grid with all of the user's magazines whenever a grid component exists.
        if (this.gridComponent != null) {
            this.gridComponent.setMagazines(user.getAllMagazines(), true, MagazineGridComponent.SelectionMode.DISABLED);
        }
        return contentView;
    }

    @Override
    public final List<String> getClickableMetricTypes() {
        return METRIC_NAMES;
    }

    @Override
    public final void onMetricClick(Metric metric) {
        User user = FlipboardManager.instance.currentUser;
        if (!user.hasNoFlipboardAccount()) {
            switch (metric.type) {
                case "articles":
                    ActivityUtil.openFlipboardAccount((Context) this.activity, "profile");
                    return;
                case "magazineCount":
                    if (this.gridComponent != null) {
                        this.gridComponent.scrollToMagazines();
                        return;
                    }
                    return;
                case "follower":
                    Account account = user.getAccount("flipboard");
                    if (user.uid != null) {
                        // metric.raw is passed along with the uid and account name to the
                        // followers screen.
                        ActivityUtil.openUserFollowers(this.activity, user.uid, account.getName(), metric.raw, "profile");
                        return;
                    }
                    return;
                case "favorite":
                    if (user.uid != null) {
                        ActivityUtil.openLikes(this.activity, user.uid, "profile");
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onMagazineSelected(Magazine magazine) {
        ActivityUtil.openMagazine(this.activity, magazine, "profile");
    }

    @Override
    public final void onCreateMagazineRequested() {
        // 19632 is the request code. onResult accepts only that code together with RESULT_OK.
        ActivityUtil.startCreateMagazine(this.activity, "profile", false, null, null, 19632, new FlipboardActivity.ActivityResultListener() {
            @Override
            public final void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 19632 && resultCode == Activity.RESULT_OK) {
                    // Waits 400 ms on the container's message queue before scrolling the grid to
                    // the last magazine.
                    ProfilePresenter.this.container.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProfilePresenter.this.gridComponent.scrollToLastMagazine();
                        }
                    }, 400L);
                }
            }
        });
    }

    /**
     * Uses the same instances as registerObservers, so each observer added there is removed here.
     */
    public final void unregisterObservers() {
        FlipboardManager.instance.removeObserver(this.sectionsAndAccountObserver);
        FlipboardManager.instance.currentUser.removeObserver(this.userObserver);
    }

    /**
     * Reacts only to FLIPBOARD_ACCOUNT_UPDATED and FLIPBOARD_ACCOUNT_CREATED; every other message
     * is ignored.
     */
    class SectionsAndAccountObserver implements Observer {
        SectionsAndAccountObserver() {
        }

        @Override
        public final void onNotify(Object sender, Object message, Object data) {
            // Only account updates and account creation rebuild the view.
            FlipboardManager.SectionsAndAccountMessage sectionsAndAccountMessage = (FlipboardManager.SectionsAndAccountMessage) message;
            if (sectionsAndAccountMessage == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED || sectionsAndAccountMessage == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                final ProfilePresenter profilePresenter = ProfilePresenter.this;
                // The rebuild is posted to the main thread because it inflates views and changes
                // the container's children.
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (profilePresenter.activity != null) {
                            // The new content is inflated against container for layout parameters,
                            // and only after that is the old child removed and the new one added.
                            View createContentView = profilePresenter.createContentView(LayoutInflater.from(profilePresenter.activity), profilePresenter.container);
                            profilePresenter.container.removeAllViews();
                            profilePresenter.container.addView(createContentView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the grid's magazines on MAGAZINES_CHANGED, treating the sender as the User whose
     * magazines are read.
     */
    class UserObserver implements Observer {
        UserObserver() {
        }

        @Override
        public final void onNotify(Object sender, Object message, Object data) {
            final User user = (User) sender;
            if (((User.Message) message) == User.Message.MAGAZINES_CHANGED) {
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no grid, as in the login layout, the change is ignored.
                        if (ProfilePresenter.this.gridComponent != null) {
                            ProfilePresenter.this.gridComponent.setMagazines(user.getAllMagazines(), true, MagazineGridComponent.SelectionMode.DISABLED);
                        }
                    }
                });
            }
        }
    }

    /**
     * A fresh instance is bound to each login view built, making it the target of the generated
     * ViewBinder.
     */
    protected class AccountLoginViewClickHandler {
        // Gives the generated view binder access to the enclosing presenter
        ProfilePresenter getPresenter() {
            return ProfilePresenter.this;
        }
    }
}
