/*
 * Handles the result of a remove-contributor request started from the dialog adapter. On success
 * it refetches the user's magazines. It then updates the section at once if the magazine is still
 * visible, or otherwise finishes the resumed activity on the main thread. On failure it shows an
 * error toast, but only while the activity is resumed.
 */
package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLToast;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

class SectionFragmentRemoveContributorObserver implements Flap.TypedResultObserver {
    final SectionFragmentRemoveContributorDialogAdapter dialogAdapter;

    SectionFragmentRemoveContributorObserver(SectionFragmentRemoveContributorDialogAdapter dialogAdapter) {
        this.dialogAdapter = dialogAdapter;
    }

    @Override
    public final       void notifySuccess(Object result) {
        FlipboardManager.instance.currentUser.fetchMagazines();
        if (this.dialogAdapter.magazine.isMagazineVisible()) {
            this.dialogAdapter.fragment.section.updateNow(true);
        } else {
            FlipboardActivity activity = (FlipboardActivity) this.dialogAdapter.fragment.getActivity();
            // A missing or paused activity is left as it is.
            if (!(activity == null || !activity.resumed)) {
                FlipboardManager.instance.runOnMainThread(new SectionFragmentFinishActivityRunnable(this, activity));
            }
        }
    }

    @Override
    public final       void notifyFailure(String error) {
        FlipboardActivity activity = (FlipboardActivity) this.dialogAdapter.fragment.getActivity();
        if (activity != null && activity.resumed) {
            // The error text comes from a fixed string resource, not from the error argument.
            FLToast.showError(activity, activity.getString(2131427934));
        }
    }
}
