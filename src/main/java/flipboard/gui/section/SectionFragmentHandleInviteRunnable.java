/*
 * Shows the right invite flow once the section fragment's activity is resumed. A logged-in user
 * with no magazines gets a dialog whose positive button opens CreateMagazineActivity with the
 * invite attached. Any other logged-in user gets an accept/decline dialog whose positive button
 * calls the fragment's acceptContributorInvite. A logged-out user is sent to the launch activity
 * with a flag asking it to show the invite dialog, and the current activity finishes. Declining
 * either dialog finishes the activity when the section has no items.
 */
package flipboard.gui.section;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import flipboard.activities.CreateMagazineActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.Invite;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;

class SectionFragmentHandleInviteRunnable implements Runnable {
    final Invite invite;
    final SectionFragment fragment;

    SectionFragmentHandleInviteRunnable(SectionFragment fragment, Invite invite) {
        this.fragment = fragment;
        this.invite = invite;
    }

    @Override
    public void run() {
        FlipboardActivity activity = (FlipboardActivity) this.fragment.getActivity();
        // A detached fragment or a paused activity makes the whole run a no-op, and nothing here
        // retries it later.
        if (activity != null && activity.resumed) {
            User currentUser = this.fragment.flipboardManager.currentUser;
            if (currentUser.isLoggedIn()) {
                if (currentUser.hasNoMagazines()) {
                    final FLAlertDialogFragment alertDialog = new FLAlertDialogFragment();
                    alertDialog.setTitle(2131427442);
                    // The invite title fills the placeholder in the message string.
                    alertDialog.message = Format.format(activity.getString(2131427625), this.invite.title);
                    alertDialog.setPositiveButton(2131427628);
                    alertDialog.setNegativeButton(2131427497);
                    alertDialog.dialogListener = new FLDialogAdapter() {
                        @Override
                        public final void onPositiveClick(DialogFragment dialog) {
                            Intent intent = new Intent(activity, CreateMagazineActivity.class).putExtra("navFrom", "invite");
                            // The invite travels as its string form, so the receiving activity has
                            // to rebuild it from that text.
                            intent.putExtra("extra_invite", SectionFragmentHandleInviteRunnable.this.invite.toString());
                            // The request code 7737 is how the activity recognises this result
                            // when it returns.
                            activity.startActivityForResult(intent, 7737);
                        }

                        @Override
                        public final void onNegativeClick(DialogFragment dialog) {
                            // Declining only closes the activity when the section has nothing to
                            // show.
                            if (!SectionFragmentHandleInviteRunnable.this.fragment.section.hasItems()) {
                                activity.finish();
                            }
                        }
                    };
                    // This dialog is posted through runOnMainThread, unlike the accept dialog
                    // below, which is shown directly.
                    this.fragment.flipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.show(activity.getSupportFragmentManager(), "create_for_invite");
                        }
                    });
                    return;
                }
                FLAlertDialogFragment alertDialog1 = new FLAlertDialogFragment();
                alertDialog1.title = Format.format(this.fragment.getString(2131427525), this.invite.authorDisplayName, this.invite.title);
                alertDialog1.setPositiveButton(2131427438);
                alertDialog1.setNegativeButton(2131427497);
                alertDialog1.dialogListener = new FLDialogAdapter() {
                    // onDismiss uses this flag to tell an accepted invite apart from any other
                    // dismissal.
                    public boolean accepted;

                    @Override
                    public final void onPositiveClick(DialogFragment dialog) {
                        SectionFragmentHandleInviteRunnable.this.fragment.acceptContributorInvite(SectionFragmentHandleInviteRunnable.this.invite);
                        this.accepted = true;
                    }

                    @Override
                    public final void onDismiss(DialogFragment dialog) {
                        // An accepted invite keeps the activity open even if the section is still
                        // empty.
                        if (!this.accepted && !SectionFragmentHandleInviteRunnable.this.fragment.section.hasItems()) {
                            activity.finish();
                        }
                    }
                };
                alertDialog1.show(activity, "accept_invite");
                return;
            }
            // The first-launch smartlink message is switched off before handing over to the launch
            // activity.
            FlipboardManager.instance.settingsPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply();
            Intent startIntent = LaunchActivity.getLaunchIntent(activity);
            // An existing launch activity is brought forward instead of a new one being started.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // This extra asks the launch activity to show the invite dialog once it is in front.
            startIntent.putExtra("extra_show_invite_dialog", true);
            activity.startActivity(startIntent);
            activity.finish();
        }
    }
}
