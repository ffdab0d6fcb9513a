/*
 * Runs the first-launch topic picker. It closes at once unless the app is still in first launch
 * and a first-launch config is loaded; otherwise it builds pages of category tiles from
 * SectionsToChooseFrom inside a FirstRunView. Selection lives in the shared
 * FlipboardManager.instance.firstRunSections set: onCreate seeds it with preselected sections,
 * onTileClicked toggles entries, and both enable the done button once the set reaches
 * minSelectedCount. doneSelecting marks the flow finished and hands off to a date dialog,
 * TOCBuilder or account selection, whose result onActivityResult handles. A referral response that
 * arrives in time opens its content instead.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipItUtil;
import flipboard.util.Log;
import flipboard.util.TOCBuilder;

import java.util.Iterator;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    /**
     * Shared by every instance of the activity. onSignInClicked sets it, onResume clears it, and
     * onPause reports it as the exit event's success value.
     */
    private static boolean signInClicked;
    /**
     * Minimum number of selected sections needed to enable the done button. With 1, toggling a
     * single tile on enables the button and toggling it off disables it again.
     */
    private static int minSelectedCount = 1;
    private long timestamp = 0;
    private int count = 0;
    private FirstRunView firstRunView;
    /**
     * Cleared in onResume. While it is false, onDestroy schedules the first-launch reminder if
     * first launch is still in progress.
     */
    private boolean skipReminder;
    private String navFrom;
    private String partnerId;
    /**
     * Set by doneSelecting and by a non-anonymous OK result for request 1338; an anonymous OK
     * result resets it to false. While it is true, onResume and onPause log no enter or exit
     * events.
     */
    private boolean finishedSelecting;

    @Override
    public final String getCurrentScreenName() {
        return "firstlaunch";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes immediately if first launch is already over, so no picker is built.
        if (!FlipboardManager.instance.isFirstLaunch()) {
            finish();
            return;
        }
        ConfigFirstLaunch configFirstLaunch = FlipboardManager.instance.getFirstLaunchConfig();
        // Without the config there are no sections to build tiles from, so the activity closes.
        if (configFirstLaunch == null) {
            Log.mainLog.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }
        this.firstLaunchRedirect = false;
        // A user who is not an existing user is reset to the logged-out user. Clearing
        // hasPendingFlag here means doneSelecting takes the account-selection branch rather than
        // TOCBuilder.
        if (!this.flipboardManager.currentUser.isExistingUser()) {
            this.flipboardManager.resetToLoggedOutUser();
            this.flipboardManager.hasPendingFlag = false;
        }
        Iterator<FirstRunSection> iterator = configFirstLaunch.SectionsToChooseFrom.iterator();
        while (iterator.hasNext()) {
            FirstRunSection section = iterator.next();
            // Preselected sections go into the shared set on first creation only, so a recreate
            // keeps the user's current selection.
            if (section.preselected && savedInstanceState == null) {
                FlipboardManager.instance.firstRunSections.add(section);
            }
        }
        Intent intent = getIntent();
        this.navFrom = intent.getStringExtra("flipboard_nav_from");
        this.partnerId = intent.getStringExtra("usage_partner_id");
        // Referred launches listen for a lengthened referral URL. The subscription is bound to
        // this activity, subscribes on the io scheduler and delivers on the main thread.
        if (intent.getBooleanExtra(LaunchActivity.EXTRA_REFERRED, false)) {
            final long startTime = SystemClock.elapsedRealtime();
            Observable<LengthenURLResponse> referralResponses = ReferredHandler.referralObservable.compose(BindTransformer.bindActivity(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            SubscriberAdapter<LengthenURLResponse> referralSubscriber = new SubscriberAdapter<LengthenURLResponse>() {
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(LengthenURLResponse lengthenURLResponse) {
                    // A response arriving more than timeoutMillis after onCreate is ignored. If
                    // timeoutMillis were 5000, a response at 6000 ms would only be logged and the
                    // picker would stay.
                    if (SystemClock.elapsedRealtime() - startTime > ReferredHandler.timeoutMillis) {
                        Log.mainLog.info("FirstLaunchCategoryPickerActivity handle timeout");
                        return;
                    }
                    Log.mainLog.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                    // Opens the referred result, then finishes, which removes the picker from the
                    // back stack.
                    FlipItUtil.openResult(FirstLaunchCategoryPickerActivity.this, lengthenURLResponse.result, "first_launch", null);
                    FirstLaunchCategoryPickerActivity.this.finish();
                }
            };
            referralResponses.subscribe(referralSubscriber);
        }
        this.firstRunView = new FirstRunView(this);
        registerContentView(this.firstRunView);
        FirstRunView firstRunView = this.firstRunView;
        Set<FirstRunSection> set = FlipboardManager.instance.firstRunSections;
        if (configFirstLaunch != null) {
            // 18 category tiles per page
            int pageCount = (int) Math.ceil(((double) configFirstLaunch.SectionsToChooseFrom.size()) / 18.0d);
            SelectCategoriesGrid selectCategoriesGrid = null;
            int i = 0;
            for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
                // A new page starts at every 18th section (i = 0, 18, 36, ...). The tiles that
                // follow go into that page's grid until the next boundary.
                if (((double) i) % 18.0d == 0.0d) {
                    View page = FirstRunView.inflate(firstRunView.getContext(), R.layout.first_run_view_selection_page, null);
                    selectCategoriesGrid = (SelectCategoriesGrid) page.findViewById(R.id.select_topic_grid);
                    View gridMask = page.findViewById(R.id.grid_masking);
                    // (i / 18) + 1 is the page's 1-based number. Earlier pages show the grid mask.
                    // For 40 sections, i = 36 gives 3, which is not below 3, so that page gets the
                    // done button and becomes lastPage.
                    if (((int) ((((double) i) / 18.0d) + 1.0d)) < pageCount) {
                        gridMask.setVisibility(View.VISIBLE);
                    } else {
                        firstRunView.doneButton = (Button) page.findViewById(R.id.select_categories_done_button);
                        // The done button's text is replaced only when account checks are not
                        // skipped and no account exists.
                        if (!FlipboardManager.skipAccountCheck && FlipboardManager.instance.getAccount() == null) {
                            firstRunView.doneButton.setText(2131427897);
                        }
                        firstRunView.doneButton.setVisibility(View.VISIBLE);
                        firstRunView.lastPage = page;
                        firstRunView.setupDoneButton();
                    }
                    firstRunView.addPage(page);
                }
                int nextIndex = i + 1;
                // Tile state is read from the shared set, so preselected or previously chosen
                // sections render as selected.
                boolean contains = set.contains(section);
                View tile = SelectCategoriesGrid.inflate(selectCategoriesGrid.getContext(), R.layout.first_launch_category_grid_item, null);
                // The section is stored as the tile's tag so onTileClicked can map a click back to
                // its section.
                tile.setTag(section);
                // A missing selected image name is derived from the mask name: "x_mask.png"
                // becomes "x_active.png". replace changes every occurrence of "mask".
                if (section.selectedImageName == null && section.maskImageName != null) {
                    section.selectedImageName = section.maskImageName.replace("mask", "active");
                }
                FLStaticTextView titleView = (FLStaticTextView) tile.findViewById(R.id.tile_title);
                titleView.setText(section.title);
                selectCategoriesGrid.addView(tile);
                if (selectCategoriesGrid.hideCategoryFill) {
                    tile.findViewById(R.id.category_fill).setVisibility(View.GONE);
                }
                SelectCategoriesGrid.updateTileState(selectCategoriesGrid.getContext(), tile, titleView, section, contains);
                i = nextIndex;
            }
        }
        // The start page comes from the intent extra (default 0). On recreation, the flip_position
        // saved by onSaveInstanceState overrides it.
        this.firstRunView.setCurrentViewIndex(intent.getIntExtra("extra_first_launch_start_page", 0));
        if (savedInstanceState != null) {
            this.firstRunView.setCurrentViewIndex(savedInstanceState.getInt("flip_position"));
        }
        setContentView(this.firstRunView);
        // The done button starts enabled only if the shared set already holds enough sections, for
        // example preselected ones.
        this.firstRunView.setDoneEnabled(FlipboardManager.instance.firstRunSections.size() >= minSelectedCount);
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.handleReminderClicked();
            // Removing the extra keeps this reminder click from being handled again when the same
            // intent is read later.
            intent.removeExtra("extra_from_reminder_notification");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the launch dialogs and cancels any pending reminder; onDestroy may
        // schedule the reminder again.
        FirstLaunchHelper.showLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        this.skipReminder = false;
        signInClicked = false;
        boolean isNewUser = !FlipboardManager.instance.currentUser.isExistingUser();
        if (!this.finishedSelecting) {
            FirstRunView.PageType currentPageType = this.firstRunView.getCurrentPageType();
            // An enter event is logged only on the cover page for new users, or on the category
            // selector page for any user.
            if ((isNewUser && FirstRunView.PageType.cover == currentPageType) || FirstRunView.PageType.category_selector == currentPageType) {
                UsageEvent create = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                create.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
                create.set(UsageEvent.CommonEventData.partner_id, this.partnerId);
                create.set(UsageEvent.CommonEventData.type, currentPageType);
                if (isNewUser && FirstRunView.PageType.cover == currentPageType) {
                    // For a new user on the cover page, app_view_count is incremented and stored
                    // before it is attached to the event, so a stored 2 becomes 3.
                    int i = this.sharedPreferences.getInt("app_view_count", 0) + 1;
                    this.sharedPreferences.edit().putInt("app_view_count", i).apply();
                    create.set(UsageEvent.CommonEventData.view_count, Integer.valueOf(i));
                }
                if (isNewUser) {
                    create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                create.submit();
            }
        }
        // If first launch ended while the picker was away, control passes to LaunchActivity and
        // the picker closes.
        if (!FlipboardManager.instance.isFirstLaunch()) {
            startActivity(LaunchActivity.createIntent(this));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isNewUser = !FlipboardManager.instance.currentUser.isExistingUser();
        // Exit events are logged only for new users who have not finished selecting. Success is 1
        // only if sign-in was tapped since the last resume.
        if (!this.finishedSelecting && isNewUser) {
            UsageEvent create = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            create.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
            create.set(UsageEvent.CommonEventData.partner_id, this.partnerId);
            create.set(UsageEvent.CommonEventData.type, this.firstRunView.getCurrentPageType());
            if (!signInClicked) {
                create.set(UsageEvent.CommonEventData.success, 0);
            } else {
                create.set(UsageEvent.CommonEventData.success, 1);
            }
            create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user).submit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reminder is scheduled on destroy while first launch is still in progress on API 16 or
        // higher, unless skipReminder is set.
        if (!this.skipReminder && FlipboardManager.instance.isFirstLaunch() && Build.VERSION.SDK_INT >= 16) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so onCreate can restore it on recreation.
        outState.putInt("flip_position", this.firstRunView.getCurrentViewIndex());
    }

    public void onFirstLaunchClick(View v) {
    }

    public void onSignInClicked(View v) {
        signInClicked = true;
        // Clears any pending action, then starts account selection under request 1337. An OK
        // result for that request closes the picker in onActivityResult.
        FlipboardManager.instance.pendingAction = null;
        ActivityUtil.startAccountSelectionForResult(this, true, true, "first_launch", 1337);
    }

    public void doneSelecting(View v) {
        // Logs a successful exit from the category selector, then marks selection finished so
        // later resume and pause calls log nothing.
        UsageEvent create = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        create.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
        create.set(UsageEvent.CommonEventData.partner_id, this.partnerId);
        create.set(UsageEvent.CommonEventData.type, FirstRunView.PageType.category_selector);
        create.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        create.set(UsageEvent.CommonEventData.success, 1);
        create.submit();
        this.finishedSelecting = true;
        // Before the build date, a date dialog is shown instead. With the pending flag set, the
        // TOC build starts directly; otherwise account selection runs under request 1338.
        if (!FlipboardApplication.instance.isAfterBuildDate()) {
            FirstLaunchHelper.showDateDialog(this);
        } else if (FlipboardManager.instance.hasPendingFlag) {
            TOCBuilder.startFirstLaunch(this);
        } else {
            ActivityUtil.startAccountSelectionForResult(this, false, true, "first_launch", 1338);
        }
    }

    public void onTileClicked(View view) {
        boolean selected;
        FirstRunSection firstRunSection = (FirstRunSection) view.getTag();
        // remove returns true when the section was selected, so the click turns it off; otherwise
        // the section is added. The done button and the tile's look then follow the new state.
        if (FlipboardManager.instance.firstRunSections.remove(firstRunSection)) {
            selected = false;
        } else {
            FlipboardManager.instance.firstRunSections.add(firstRunSection);
            selected = true;
        }
        this.firstRunView.setDoneEnabled(FlipboardManager.instance.firstRunSections.size() >= minSelectedCount);
        SelectCategoriesGrid.updateTileState(this, view, (FLStaticTextView) view.findViewById(R.id.tile_title), firstRunSection, selected);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // A 1338 result that is not OK leaves finishedSelecting as doneSelecting set it.
        if (requestCode == 1338) {
            if (resultCode == RESULT_OK) {
                // A non-anonymous result keeps selection finished and posts the TOC build through
                // FlipboardManager. An anonymous result reopens selection, so usage events are
                // logged again.
                if (!FlipboardManager.instance.currentUser.isAnonymous()) {
                    this.finishedSelecting = true;
                    FlipboardManager.instance.post(new Runnable() {
                        @Override
                        public void run() {
                            TOCBuilder.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    this.finishedSelecting = false;
                }
            }
        } else if (requestCode == 1337 && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
