package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.service.DialogHandler;

/**
 * Shows the empty-feed dialog on the fragment's activity. The activity is cast to
 * FlipboardActivity, so the fragment must be attached to one when this runs.
 */
class SectionFragmentShowDialogRunnable implements Runnable {
    final SectionFragmentEmptyFeedCallback callback;

    SectionFragmentShowDialogRunnable(SectionFragmentEmptyFeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHandler.showEmptyFeedDialog((FlipboardActivity) callback.action.fragment.getActivity());
    }
}
