/*
 * Builds the user's first-run set of sections and relaunches the app once content arrives.
 * startFirstLaunch checks network and config, shows a progress dialog and runs
 * buildFirstLaunchSections in the background, polling every 500 ms while config is still missing.
 * buildFirstLaunchSections merges the given, default and device-conditional sections, subscribes
 * the new ones and hands off to refreshSections. refreshSections submits one update request and
 * attaches a TOCBuilderObserver to the sections it fetches. When a section with items finishes,
 * the observer restarts LaunchActivity in a fresh task; an empty section leads to a retry dialog.
 * The static fields are shared across these steps.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.ConditionalSection;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.DialogHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

public class TOCBuilder {
    /**
     * Guards the activation usage event so it fires once per build. buildFirstLaunchSections
     * resets it to false.
     */
    protected static boolean firstRunTracked;
    public static String dialogTag = "dialog_building_toc";

    /**
     * The target recorded in the first-launch activation event. It is cleared on completion and
     * whenever an error is stored.
     */
    public static String tocTarget;

    /**
     * While this is true, the relaunch skips both the activation event and onComplete. The
     * relaunch then resets it to false.
     */
    public static boolean needsRelaunch;

    /**
     * Listens to Section messages during the first-run refresh. A single instance is registered on
     * several sections, so its fields carry state across their notifications.
     */
    public static class TOCBuilderObserver implements Observer {
        /**
         * Holds only the first EXCEPTION reported by any section; later exceptions are ignored.
         */
        Exception error;
        FlipboardActivity activity;
        /**
         * Read before acting on a finished section and by the config polling timer in
         * startFirstLaunch. Setting it to true makes both of them stop.
         */
        public boolean stopped;
        /**
         * Becomes true once a finished section has items. After that, further completions are
         * ignored, so one observer relaunches at most once.
         */
        boolean waitingForSection;

        /**
         * Clears the shared target. The subclass in startFirstLaunch calls this before its own
         * cleanup.
         */
        public void onComplete() {
            TOCBuilder.tocTarget = null;
        }

        @Override
        public final void onNotify(Object sender, Object msg, Object messageObj) {
            Section section = (Section) sender;
            Section.Message message = (Section.Message) msg;
            final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
            switch (message) {
                case EXCEPTION:
                    if (this.error == null) {
                        this.error = (Exception) messageObj;
                        return;
                    }
                    return;
                case IN_PROGRESS:
                    boolean isInProgress = ((Boolean) messageObj).booleanValue();
                    // Only the end of loading matters here. The observer detaches from that
                    // section, so it gets no further messages from it.
                    if (!isInProgress) {
                        section.removeObserver(this);
                        if (!this.waitingForSection) {
                            // Each section that finishes empty while no section has yet had items
                            // leads to the error dialog, unless the stored error is a maintenance
                            // exception. The first section that finishes with items triggers the
                            // relaunch and locks out all the rest.
                            this.waitingForSection = section.hasItems();
                            if (!this.stopped) {
                                // A stored error clears the target before either outcome, so the
                                // activation event then records a null target.
                                if (this.error != null) {
                                    TOCBuilder.tocTarget = null;
                                }
                                if (this.waitingForSection) {
                                    flipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHandler.dismissDialog(TOCBuilderObserver.this.activity, TOCBuilder.dialogTag);
                                            flipboardManager.clearFirstLaunch();
                                            Intent launchIntent = LaunchActivity.getLaunchIntent(TOCBuilderObserver.this.activity);
                                            // On tablets the launch intent carries a start page
                                            // index of 1.
                                            if (FlipboardApplication.instance.isTablet) {
                                                launchIntent.putExtra("extra_start_page_index", 1);
                                            }
                                            // The relaunch replaces the whole task.
                                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            // The current activity finishes before the new launch
                                            // starts.
                                            TOCBuilderObserver.this.activity.finish();
                                            TOCBuilderObserver.this.activity.startActivity(launchIntent);
                                            flipboardManager.sectionsObservable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.TOC_SECTIONS_CREATED, flipboardManager.currentUser.sections);
                                            // The activation event and onComplete run together, at
                                            // most once per build. When needsRelaunch is set, both
                                            // are skipped, so the target and the first-launch
                                            // cleanup are left as they are.
                                            if (!TOCBuilder.needsRelaunch && !TOCBuilder.firstRunTracked) {
                                                TOCBuilder.firstRunTracked = true;
                                                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch);
                                                event.set(UsageEvent.CommonEventData.target_id, TOCBuilder.tocTarget);
                                                event.submit();
                                                TOCBuilderObserver.this.onComplete();
                                            }
                                            TOCBuilder.needsRelaunch = false;
                                        }
                                    });
                                    return;
                                }
                                // A maintenance exception shows no dialog here. The request
                                // callback in refreshSections runs DialogHandler.checkMaintenance
                                // instead.
                                if (!(this.error instanceof Flap.ServiceDownForMaintenanceException)) {
                                    flipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The positive button only dismisses the dialog. The
                                            // negative button restarts the whole first launch with
                                            // a fresh observer.
                                            FLAlertDialog.Builder builder = new FLAlertDialog.Builder(TOCBuilderObserver.this.activity).setTitle(2131427618).setTitle(2131427618).setMessage(2131427934).setPositiveButton(2131427922, (DialogInterface.OnClickListener) null);
                                            builder.setNegativeButton(2131427728, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    TOCBuilder.startFirstLaunch(TOCBuilderObserver.this.activity);
                                                }
                                            });
                                            TOCBuilderObserver.this.activity.showDialogSafely(builder);
                                        }
                                    });
                                    TOCBuilder.tocTarget = null;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        public TOCBuilderObserver(FlipboardActivity flipboardActivity) {
            this.activity = flipboardActivity;
        }
    }

    /**
     * The entry point for first-run setup. The anonymous observer extends onComplete with
     * first-launch cleanup: it clears the first-launch state, the pending flag and the first-run
     * selections, removes one settings key, and uploads anonymous app stats.
     */
    public static void startFirstLaunch(final FlipboardActivity activity) {
        final TOCBuilderObserver observer = new TOCBuilderObserver(activity) {
            @Override // flipboard.util.TOCBuilder.TOCBuilderObserver
            public void onComplete() {
                super.onComplete();
                FlipboardManager.sharedInstance.clearFirstLaunch();
                FlipboardManager.sharedInstance.hasPendingFlag = false;
                FlipboardManager.sharedInstance.firstRunSections.clear();
                FlipboardManager.sharedInstance.settingsPrefs.edit().remove("key_playstore_flipit_redirect").apply();
                FlipboardManager.sharedInstance.uploadAnonymousAppStats(true);
            }
        };
        // Without a usable network, only an error dialog is shown and nothing is built; no retry
        // is scheduled.
        if (!NetworkManager.instance.isNetworkUsable()) {
            FLAlertDialogFragment alertDialog = new FLAlertDialogFragment();
            alertDialog.setTitle(2131427618);
            alertDialog.message = activity.getString(2131427635);
            alertDialog.setPositiveButton(2131427922);
            alertDialog.show(activity.getSupportFragmentManager(), "error");
        } else if (!FlipboardManager.sharedInstance.isConfigLoaded() && FlipboardManager.sharedInstance.inMaintenance) {
            DialogHandler.checkMaintenance(activity);
        } else {
            activity.newProgressDialogParams().setMessage(2131427496).show();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TOCBuilder.buildFirstLaunchSections(activity, FlipboardManager.sharedInstance.getFirstLaunchConfig(), FlipboardManager.sharedInstance.firstRunSections, observer);
                }
            };
            // Marks the user as fresh before the build starts, whether the build runs now or after
            // config arrives.
            FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("fresh_user", true).apply();
            if (!FlipboardManager.sharedInstance.isConfigLoaded()) {
                Log.mainLog.info("No config settings: waiting until they come in before doing first run");
                // Polls every 500 ms, starting after 500 ms, until config loads or the observer is
                // stopped. When config loads, the build runs in the background. A tick that finds
                // neither condition leaves the task running.
                FlipboardManager.sharedInstance.sharedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (FlipboardManager.sharedInstance.isConfigLoaded()) {
                            cancel();
                            FlipboardManager.executeInBackground(runnable);
                        } else if (observer.stopped) {
                            cancel();
                        }
                    }
                }, 500, 500);
            } else {
                FlipboardManager.executeInBackground(runnable);
            }
        }
    }

    /**
     * Merges the given sections with the default and conditional sections, subscribes those the
     * user does not already have, and then refreshes all of the user's sections.
     */
    public static void buildFirstLaunchSections(FlipboardActivity activity, ConfigFirstLaunch configFirstLaunch, Set<FirstRunSection> sections, TOCBuilderObserver observer) {
        FlipboardManager instance = FlipboardManager.sharedInstance;
        User currentUser = instance.currentUser;
        // Resets the guard so this build can send its activation event once.
        firstRunTracked = false;
        List<Section> newSections = null;
        List<FirstRunSection> combinedSections = new ArrayList<>(sections);
        int index = 2;
        // Tablets, and configs without a topic-picker list, use DefaultSections. A default the
        // user already has is inserted from position 2 onward, clamped to the end of the list; any
        // other default is appended. Example: given [A, B, C] and defaults X (had), Y (not had), Z
        // (had), the list becomes [A, B, X, C], then [A, B, X, C, Y], then [A, B, X, Z, C, Y].
        for (FirstRunSection firstRunSection : (FlipboardApplication.instance.isTablet || configFirstLaunch.TopicPickerDefaultSections == null) ? configFirstLaunch.DefaultSections : configFirstLaunch.TopicPickerDefaultSections) {
            if (instance.hasService(firstRunSection.remoteid)) {
                combinedSections.add(index <= combinedSections.size() ? index : combinedSections.size(), firstRunSection);
                index++;
            } else {
                combinedSections.add(firstRunSection);
            }
        }
        List<ConditionalSection> conditionalSections = instance.getConfigSettings().ConditionalFirstLaunchSections;
        if (conditionalSections != null) {
            for (ConditionalSection conditionalSection : conditionalSections) {
                ConditionalSection.Conditions conditions = conditionalSection.conditions;
                boolean valid = false;
                // A null conditions object matches on every device, and the !valid guards then
                // keep the later checks from reading it. Otherwise the checks are combined with
                // OR: model, brand, default locale string, then manufacturer, each compared by
                // case-insensitive exact match.
                if (conditions == null) {
                    valid = true;
                }
                if (!valid && conditions.devices != null && Build.MODEL != null) {
                    valid = containsIgnoreCase(Build.MODEL, conditions.devices);
                }
                if (!valid && conditions.brands != null && Build.BRAND != null) {
                    valid = containsIgnoreCase(Build.BRAND, conditions.brands);
                }
                if (!valid && conditions.locales != null) {
                    valid = containsIgnoreCase(Locale.getDefault().toString(), conditions.locales);
                }
                if (!valid && conditions.manufacturers != null && Build.MANUFACTURER != null) {
                    valid = containsIgnoreCase(Build.MANUFACTURER, conditions.manufacturers);
                }
                if (valid) {
                    // An index outside 0..size appends the section; any other index inserts it at
                    // that position. Example: with 6 sections, index 6, 7 or -1 all append at the
                    // end.
                    if (conditionalSection.index < 0 || conditionalSection.index > combinedSections.size()) {
                        combinedSections.add(conditionalSection.section);
                    } else {
                        combinedSections.add(conditionalSection.index, conditionalSection.section);
                    }
                }
            }
        }
        int startIndex = 0;
        // Only sections whose remote id is not already one of the user's services become new
        // Section objects, in merged order.
        for (FirstRunSection firstRunSection : combinedSections) {
            if (!instance.hasService(firstRunSection.remoteid)) {
                if (newSections == null) {
                    newSections = new ArrayList<>();
                }
                newSections.add(new Section(firstRunSection, firstRunSection.title));
            }
        }
        if (newSections != null) {
            for (Section section : newSections) {
                // The third argument is true only for the last new section. Example: with three
                // new sections, only startIndex 2 passes true.
                currentUser.subscribeSectionWithOptions(section, true, startIndex == newSections.size() - 1, "first_launch");
                startIndex++;
            }
        }
        refreshSections(activity, currentUser.sections, observer);
    }

    /**
     * Submits one update request for the cover stories section plus up to the first three of the
     * given sections, and attaches the observer to each of those to follow its progress. The full
     * list is handed over as coverSections.
     */
    private static void refreshSections(final FlipboardActivity activity, List<Section> sections, TOCBuilderObserver observer) {
        FlipboardManager instance = FlipboardManager.sharedInstance;
        User user = instance.currentUser;
        for (Section section : sections) {
            section.finished = true;
        }
        Flap.UpdateRequest request = instance.getFlap().newUpdateRequest(user, false);
        if (observer != null) {
            // The cover stories section is observed too, so it can be the first to finish and
            // decide the outcome.
            user.coverStoriesSection.addObserver(observer);
        }
        request.addSection(user.coverStoriesSection, null, null);
        // Only the first few sections are fetched right away
        int additionalSections = Math.min(2, sections.size() - 1);
        // Example: 5 sections give additionalSections 2, which fetches indices 0 to 2. A single
        // section fetches only index 0. An empty list gives -1, and the loop does not run.
        for (int i = 0; i <= additionalSections; i++) {
            Section section = sections.get(i);
            request.addSection(section, null, null);
            if (observer != null) {
                section.addObserver(observer);
            }
        }
        user.saveLastRefresh();
        // A copy of the full list, so later changes to the user's list do not alter the request.
        request.coverSections = new ArrayList<>(sections);
        request.callback = new Callback<Object>() {
            @Override
            public void call(Object value) {
                // When the request completes, the callback runs the maintenance check against this
                // activity.
                DialogHandler.checkMaintenance(activity);
            }
        };
        request.submit();
    }

    /**
     * An exact match that ignores case, not a substring test: "pixel" matches ["PIXEL"] but not
     * ["PIXEL 3"]. A null value returns false, and null candidates are skipped.
     */
    private static boolean containsIgnoreCase(String value, Collection<String> values) {
        if (value == null) {
            return false;
        }
        for (String candidate : values) {
            if (!(candidate == null || !value.equalsIgnoreCase(candidate))) {
                return true;
            }
        }
        return false;
    }
}
