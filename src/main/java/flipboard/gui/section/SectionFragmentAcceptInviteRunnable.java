/*
 * Shows an invite alert dialog on the invite callback's activity under the tag "accept_invite".
 * SectionFragmentInviteCallback posts it to the main thread.
 */
package flipboard.gui.section;

import flipboard.gui.dialog.FLAlertDialogFragment;

class SectionFragmentAcceptInviteRunnable implements Runnable {
    final SectionFragmentInviteCallback inviteCallback;
    final FLAlertDialogFragment dialog;

    SectionFragmentAcceptInviteRunnable(SectionFragmentInviteCallback callback, FLAlertDialogFragment dialog) {
        this.inviteCallback = callback;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // If the activity is not resumed, the dialog is dropped, not shown later.
        if (inviteCallback.activity.resumed) {
            this.dialog.show(inviteCallback.activity.getSupportFragmentManager(), "accept_invite");
        }
    }
}
