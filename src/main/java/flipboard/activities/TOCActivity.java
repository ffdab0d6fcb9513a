/*
 * Hosts the table-of-contents screen. onCreate fills a near-empty section list from the
 * first-launch config when the user has not edited sections. It then either hands off to a
 * first-launch intent and finishes, or builds the TOCView and creates the network observer. Each
 * resume attaches a sync-failure observer for signed-in users, resets or clears section caches in
 * the background and calls refreshIfStale, which the reconnect hook also uses. onPause detaches
 * that observer, and the menu, back and click handlers close an open TOC menu first.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TOCView;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SyncJob;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;
import flipboard.widget.FlipboardWidgetManager;

import java.util.Iterator;
import java.util.TimerTask;

public class TOCActivity extends FlipboardActivity {

    /**
     * Assigned only on the non-first-launch path of onCreate; refreshIfStale checks it for null
     * before use.
     */
    TOCView tocView;
    /**
     * True until the first onResume runs.
     */
    private boolean firstResume = true;
    /**
     * Non-null only between onResume for a non-anonymous user and onPause, which removes it from
     * the user and clears it.
     */
    private Observer<User, User.Message, Object> observer;

    @Override
    public final String getCurrentScreenName() {
        return "toc";
    }

    @Override
    protected final void handleNetworkReconnect() {
        // A reconnect re-runs the same staleness check used on resume.
        refreshIfStale();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so the flag already holds false during the base
        // class setup.
        gesturesEnabled = false;
        super.onCreate(savedInstanceState);
        // If the base onCreate left the activity finishing, none of the setup below happens.
        if (!isFinishing()) {
            User currentUser = FlipboardManager.sharedInstance.currentUser;
            // A null list or one with at most one section counts as empty. For example, a user
            // with a single section and no edits gets the first-launch defaults applied.
            if (currentUser.sections == null || currentUser.sections.size() <= 1) {
                if (!User.hasEditedSections()) {
                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "TOC_no_sections");
                    Log.mainLog.warn("Have to load default TOC, because it's empty.");
                    ConfigFirstLaunch firstLaunchConfig = FlipboardManager.sharedInstance.getFirstLaunchConfig();
                    if (firstLaunchConfig != null) {
                        currentUser.applyFirstLaunchConfig(firstLaunchConfig, 0, "sstream_default");
                    }
                } else {
                    // The user emptied the list themselves, so it is left as is and only reported
                    // and logged.
                    FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "TOC_user_removed_all");
                    Log.mainLog.warn("User removed all TOC tiles");
                }
            }
            final Intent intent = getIntent();
            // On first launch the flavor intent is brought to the front and this activity finishes
            // without ever creating tocView.
            if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                Intent firstLaunchIntent = ActivityUtil.createFlavorIntent(TOCActivity.this);
                firstLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(firstLaunchIntent);
                finish();
            } else {
                handleIntent(intent);
                // The starting page defaults to 0 when the intent carries no index; size below is
                // used only in the debug log.
                int intExtra = intent.getIntExtra("extra_start_page_index", 0);
                int size = currentUser.sections.size();
                tocView = new TOCView(this);
                registerContentView(tocView);
                tocView.setCurrentViewIndex(intExtra);
                setContentView(tocView);
                TOCView.log.debug("Starting TOC activity: N sections = %d", Integer.valueOf(size));
                // Accounts are refreshed only for a loaded, non-anonymous user, and no observer is
                // passed, so the result is not handled here.
                if (currentUser.isLoaded() && !currentUser.isAnonymous()) {
                    currentUser.refreshAccounts((Observer) null);
                }
                FlipboardWidgetManager.getInstance().updateWidgets();

                // The network observer may only be created once per activity
                if (networkObserver != null) {
                    throw new IllegalStateException("Network observer already created for: "
                            + String.valueOf(getClass()));
                }
                networkObserver = new NetworkStateObserver();
                // The force-upgrade check is skipped in debug builds and when the network is not
                // reachable.
                if (!FlipboardUtil.isDebugBuild() && NetworkManager.instance.isReachable()) {
                    checkForceUpgrade();
                }
                FlipboardManager.sharedInstance.setActivityRootView(getContentRootView());
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent gets the same selection_path and widget handling as the launching
        // one, but the TOC is not rebuilt.
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        // A selection_path extra opens the content drawer at that path on top of the TOC.
        if (intent.getStringExtra("selection_path") != null) {
            ContentDrawerActivity.open(this, intent.getStringExtra("selection_path"));
        }
        String stringExtra = intent.getStringExtra("launch_from");
        if (stringExtra != null && stringExtra.equals("widget")) {
            FlipboardWidgetManager.logWidgetTap(getIntent(), null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final User currentUser = flipboardManager.currentUser;
        if (!currentUser.isAnonymous()) {
            // Only SYNC_FAILED produces an error toast; every other message is ignored.
            observer = new Observer<User, User.Message, Object>() {
                @Override
                public final void onNotify(User user, User.Message message, Object data) {
                    switch (message) {
                        case SYNC_FAILED:
                            FLToast.showError(TOCActivity.this, TOCActivity.this.getResources().getString(R.string.message_toast_sync_failed));
                            return;
                        default:
                            return;
                    }
                }
            };
            currentUser.addObserver(observer);
        }
        flipboardManager.currentUser.checkSections();
        // Runs off the main thread: active sections are reset, while inactive ones only have their
        // cache cleared.
        FlipboardManager.executeInBackground(new Runnable() {
            public void run() {
                for (Section section : TOCActivity.this.flipboardManager.currentUser.sections) {
                    if (section.active) {
                        section.reset();
                    } else {
                        section.clearCache();
                    }
                }
            }
        });
        flipboardManager.showUpdateOrRatingPrompt(this);
        // Launch dialogs are scheduled with a 1500 ms delay.
        FirstLaunchHelper.scheduleLaunchDialogs(this, 1500L);
        // The first resume clears the flag; both branches then run the same staleness check.
        if (firstResume) {
            firstResume = false;
            refreshIfStale();
        } else {
            refreshIfStale();
        }
        // Each resume tells every TOC page the current connectivity state.
        boolean isConnected = NetworkManager.instance.isConnected();
        Iterator iterator = tocView.getPages().iterator();
        while (iterator.hasNext()) {
            ((TOCPage) iterator.next()).setNetworkAvailable(isConnected);
        }
    }

    // Checks for account updates at most every two minutes and does a full sync at most every ten.
    private void refreshIfStale() {
        // When refresh is not allowed, nothing happens at all, not even a tile refresh.
        if (NetworkManager.instance.isRefreshAllowed()) {
            final User currentUser = flipboardManager.currentUser;
            long now = System.currentTimeMillis();
            // Only an anonymous user on an unmetered network qualifies, so a signed-in user always
            // takes the tile-refresh branch. For example, a lastUpdateCheckTime 90000 ms ago fails
            // the 120000 ms gap, and the tiles are refreshed instead.
            if ((currentUser.isAnonymous() ? !NetworkManager.instance.isMetered() && now - currentUser.lastUpdateCheckTime >= 120000 : false)) {
                // The sync gap is measured from the time captured before the request, not from
                // when the reply arrives.
                final long startTime = now;
                currentUser.checkForUpdates(new Flap.TypedResultObserver() {
                    @Override
                    public final void notifySuccess(Object result) {
                        // Syncs when the network is unmetered and at least 600000 ms have passed
                        // between lastSyncTime and startTime; otherwise the tiles are redrawn if
                        // the view exists. For example, a last sync 400000 ms before startTime
                        // only redraws the tiles.
                        if ((!NetworkManager.instance.isMetered() && startTime - currentUser.lastSyncTime >= 600000 ? 1 : null) != null) {
                            currentUser.sync(false);
                        } else if (TOCActivity.this.tocView != null) {
                            TOCActivity.this.tocView.refreshTiles(false);
                        }
                    }

                    @Override
                    public final void notifyFailure(String message) {
                    }
                });
            } else if (tocView != null) {
                tocView.refreshTiles(false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Closing the menu here means the screen comes back with it shut.
        if (tocView != null && tocView.isMenuOpen()) {
            tocView.closeMenu();
        }
        // Pairs with the addObserver call in onResume, so toasts are not shown while paused.
        if (observer != null) {
            flipboardManager.currentUser.removeObserver(observer);
            observer = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The current page index is saved under flip_position and read back in
        // onRestoreInstanceState.
        bundle.putInt("flip_position", tocView.getCurrentViewIndex());
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Only restores when the key was saved; otherwise the index set from the intent in
        // onCreate stays.
        if (bundle.containsKey("flip_position")) {
            tocView.setCurrentViewIndex(bundle.getInt("flip_position"));
        }
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Forces a sync when connected and otherwise shows an error toast; an open menu is closed
     * either way.
     */
    public final void refresh() {
        User currentUser = flipboardManager.currentUser;
        if (NetworkManager.instance.isConnected()) {
            currentUser.sync(true);
        } else {
            FLToast.showError(this, getResources().getString(2131427893));
        }
        if (tocView.isMenuOpen()) {
            tocView.closeMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_refresh:
                // The refresh menu item syncs all of the user's sections through a SyncJob rather
                // than through refresh().
                new SyncJob(this, FlipboardManager.sharedInstance.currentUser.sections).start();
                Log.mainLog.info("returning");
                break;
            case R.id.menu_clear_cache:
                // Cancelling only dismisses the dialog; the background clearing keeps running.
                final FLProgressDialog progressDialog = new FLProgressDialog(this, R.string.clearing_cache);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        dismissDialogSafely(dialogInterface);
                    }
                });
                progressDialog.show();
                // Clears the network cache and cache directories off the main thread, then
                // restarts the task into a fresh TOCActivity.
                FlipboardManager.executeInBackground(new Runnable() {
                    public void run() {
                        NetworkManager.instance.clearCache();
                        FlipboardUtil.clearCacheDirectories();
                        dismissDialogSafely(progressDialog);
                        FlipboardApplication.restartTask(TOCActivity.this, new Intent(TOCActivity.this, TOCActivity.class));
                    }
                });
                break;
            case R.id.menu_compose:
                startActivity(new Intent(this, ComposeActivity.class));
                break;
            case R.id.menu_settings:
                // With the menu open, settings start 350 ms after it is closed, via the shared
                // timer, and the break skips the immediate start below.
                if (tocView.isMenuOpen()) {
                    tocView.closeMenu();
                    flipboardManager.sharedTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startActivity(new Intent(TOCActivity.this, SettingsActivity.class));
                        }
                    }, 350);
                    break;
                }
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                // Unknown items fall through to the base class, whose result is returned.
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchTabletActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu and only leaves the screen when none is open.
        if (tocView.isMenuOpen()) {
            tocView.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A tap on a page only closes an open menu.
     */
    public void onPageClicked(View view) {
        if (tocView.isMenuOpen()) {
            tocView.closeMenu();
        }
    }

    public void openContentDrawer(View view) {
        ContentDrawerTabletActivity.openCategory(this, null);
    }

    /**
     * Opens the content drawer at the favorites category, where openContentDrawer passes null
     * instead.
     */
    public void onAccountClicked(View view) {
        ContentDrawerTabletActivity.openCategory(this, "content_drawer_category_favorites");
    }
}
