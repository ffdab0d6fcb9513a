/*
 * Syncs a set of sections for offline reading while a progress dialog is shown. The constructor
 * copies the list, drops active sections and sets up the dialog. start either shows an offline
 * toast or registers a network observer and submits one update request for all sections, with a
 * SyncJobSectionObserver on each. Helper classes update the shared counters, and checkCompleted
 * finishes the job once nothing is pending. Completion, failure and cancellation all go through
 * the finished flag, so only the first one acts. finish then dismisses the dialog and unregisters
 * the network observer.
 */
package flipboard.service;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLProgressBarDialog;
import flipboard.io.NetworkManager;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncJob {
    static final Log log = Log.forName("sync");
    final FlipboardActivity activity;
    final User user;
    final FLProgressBarDialog progressDialog;
    final List<Section> sections;

    /**
     * Set in start and removed in finish; it stays null when start found the device offline.
     */
    Observer<NetworkManager, Boolean, Boolean> networkObserver;
    boolean finished;
    /**
     * Wifi state when the job was built, compared with the observer's arguments to decide whether
     * a network change fails the sync.
     */
    boolean wasOnline;

    /**
     * Sections still waiting for their end message; set in requestSections and decremented by
     * SyncJobSectionObserver.
     */
    int pendingSections;
    /**
     * Raised once per finished section by SyncJobSectionObserver when its activity fetch starts.
     */
    int pendingActivityFetches;
    int completedItems;
    /**
     * Together with completedItems this gives the progress ratio; it grows as SyncJobImageLoadFunc
     * starts each image load, so the total is not known up front.
     */
    int totalItems;
    long totalBytes;

    public SyncJob(FlipboardActivity activity, List<Section> sections) {
        this.activity = activity;
        this.user = FlipboardManager.sharedInstance.currentUser;
        // Working on a copy means removing active sections leaves the caller's list untouched.
        this.sections = new ArrayList<Section>(sections);
        if (this.sections.size() > 0) {
            for (Iterator<Section> iterator = this.sections.iterator(); iterator.hasNext(); ) {
                Section section = iterator.next();
                // Sections flagged active are left out of the sync entirely.
                if (section.active) {
                    iterator.remove();
                }
            }
        }
        this.progressDialog = new FLProgressBarDialog(activity, activity.getString(R.string.synchronizing_section));
        this.progressDialog.setProgressPercent(0);
        // Cancelling the dialog ends the job through onSyncCancelled, which shows no result
        // dialog.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onSyncCancelled();
            }
        });
        this.wasOnline = NetworkManager.instance.isWifiConnected();
    }

    public final void start() {
        // When offline, only a toast is shown: no dialog, observer or request, so no completion or
        // failure callback follows.
        if (NetworkManager.instance.isOffline()) {
            FLToast.showError(activity, activity.getString(R.string.offline_toast_sync_disabled));
        } else {
            progressDialog.show();
            networkObserver = new Observer() {
                @Override
                public final void onNotify(Object instance, Object wasOnlineInput, Object isOnlineInput) {
                    Boolean wasOnline = (Boolean) wasOnlineInput;
                    Boolean isOnline = (Boolean) isOnlineInput;
                    // Fails when the previous state reported by NetworkManager was not online, or
                    // when Wifi was up at construction and the network is now not online. For
                    // example, a false wasOnline fails at once, while a job built off Wifi ignores
                    // a later drop from online to offline.
                    if (!wasOnline || (SyncJob.this.wasOnline && !isOnline.booleanValue())) {
                        onSyncFailed();
                    }
                }
            };
            NetworkManager.instance.addObserver(networkObserver);
            requestSections();
        }
    }

    final void updateProgress() {
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Multiplying before dividing keeps integer precision: 3 of 8 items gives 300 / 8
                // = 37 percent. With totalItems at zero the product is shown as is, which is 0
                // while nothing has completed.
                int percent = completedItems * 100;
                if (totalItems > 0) {
                    percent /= totalItems;
                }
                progressDialog.setProgressPercent(percent);
            }
        });
    }

    /**
     * pendingSections is set and every section observer attached before submit, so no end message
     * can arrive before its total exists.
     */
    synchronized private void requestSections() {
        final SyncJobSectionObserver sectionObserver = new SyncJobSectionObserver(this);

        final Flap.UpdateRequest updateRequest = FlipboardManager.sharedInstance.getFlap().newUpdateRequest(user, false);
        pendingSections = sections.size();
        for (Section section : sections) {
            updateRequest.addSection(section, null, null);
            section.addObserver(sectionObserver);
        }
        user.prepareForUpdate();
        updateRequest.submit();
    }

    /** Completes the job once every section, activity fetch and download has ended. */
    final synchronized void checkCompleted(long bytes) {
        // Bytes add up on every call, but the job only completes when all three conditions hold.
        // For example, 0 pending sections, 0 pending fetches and 5 of 5 items completes it, while
        // any pending count above zero keeps waiting.
        totalBytes += bytes;
        if (pendingSections <= 0 && pendingActivityFetches <= 0 && completedItems >= totalItems) {
            onSyncCompleted(totalBytes);
        }
    }

    final synchronized void onSyncCompleted(long totalBytes) {
        // Only the first of completion, failure or cancellation acts; later calls are ignored.
        if (!finished) {
            log.debug("sync completed, %,d bytes", totalBytes);
            finish();
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The result dialog appears only if the activity is resumed when this
                    // main-thread task runs.
                    if (activity.resumed) {
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setMessage(R.string.sync_section_succeeded);
                        dialog.setPositiveButton(R.string.ok);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    final synchronized void onSyncFailed() {
        if (!finished) {
            log.info("sync failed");
            finish();
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.resumed) {
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setMessage(R.string.sync_section_failed);
                        dialog.setNegativeButton(R.string.cancel);
                        dialog.setPositiveButton(R.string.ok);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    final synchronized void onSyncCancelled() {
        if (!finished) {
            log.info("sync cancelled");
            finish();
        }
    }

    /**
     * Unregistering the network observer here stops later network changes from reaching
     * onSyncFailed after the job has ended.
     */
    private synchronized void finish() {
        if (!finished) {
            finished = true;
            activity.dismissDialogSafely(progressDialog);
            NetworkManager.instance.removeObserver(networkObserver);
        }
    }
}
