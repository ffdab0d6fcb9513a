package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;

/**
 * Finishes the captured activity. It is posted to the main thread after a contributor removal
 * succeeds.
 */
class SectionFragmentFinishActivityRunnable implements Runnable {
    final SectionFragmentRemoveContributorObserver observer;
    final FlipboardActivity activity;

    SectionFragmentFinishActivityRunnable(SectionFragmentRemoveContributorObserver observer, FlipboardActivity activity) {
        this.observer = observer;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.finish();
    }
}
