/*
 * Handles the buttons of a relogin dialog for one service. Negative and cancel only clear the
 * manager's hasRequestedLocale flag. Positive opens ServiceLoginActivity for that service under
 * request code 200 and clears the flag on any result. After RESULT_OK, it reconciles the current
 * user's sections with the new account and finishes every open SectionActivity.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.util.Callback;

class FlipboardManagerReloginDialogAdapter extends FLDialogAdapter {
    final FlipboardActivity activity;
    final String service;
    final FlipboardManager manager;

    FlipboardManagerReloginDialogAdapter(FlipboardManager manager, String service, FlipboardActivity activity) {
        this.manager = manager;
        this.service = service;
        this.activity = activity;
    }

    @Override
    public final void onNegativeClick(DialogFragment dialogFragment) {
        super.onNegativeClick(dialogFragment);
        this.manager.hasRequestedLocale = false;
    }

    @Override
    public final void onPositiveClick(DialogFragment dialogFragment) {
        super.onPositiveClick(dialogFragment);
        // The user is read from the shared instance, not from this.manager, and is assumed to be
        // non-null.
        final User user = FlipboardManager.sharedInstance.currentUser;
        final String serviceName = this.service;
        // The account is captured before login so it can be compared with the one that exists
        // afterwards; it may be null.
        final Account oldAccount = user.getAccount(serviceName);
        String statFrom = "usageSocialLoginOriginRelogin";
        final Intent loginIntent = new Intent(this.activity, ServiceLoginActivity.class);
        loginIntent.putExtra("service", serviceName);
        loginIntent.putExtra("viewSectionAfterSuccess", true);
        loginIntent.putExtra("extra_usage_login_opened_from", statFrom);
        final FlipboardManager flipboardManager = this.manager;
        this.activity.startActivityWithResult(loginIntent, 200, new FlipboardActivity.ActivityResultListener() {
            @Override
            public final void onResult(int requestCode, int resultCode, Intent data) {
                flipboardManager.hasRequestedLocale = false;
                // A result other than RESULT_OK is only logged.
                if (resultCode == Activity.RESULT_OK) {
                    Account newAccount = user.getAccount(serviceName);
                    FlipboardManager.log.info("relogin succeeded: old=%s, new=%s", oldAccount, newAccount);
                    // If either account is missing or both have the same service key, the user's
                    // sections are updated from the new account, and that account may be null. If
                    // the keys differ, for example old "a" and new "b", the user's private
                    // sections for the service are removed instead.
                    if (oldAccount == null || newAccount == null || oldAccount.getServiceKey().equals(newAccount.getServiceKey())) {
                        user.updateSectionsForAccount(newAccount);
                    } else {
                        user.removePrivateSections(serviceName);
                    }
                    // Every open SectionActivity is finished after a successful relogin.
                    FlipboardActivity.forEachActivity(SectionActivity.class, new Callback<SectionActivity>() {
                        @Override
                        public final void call(SectionActivity target) {
                            target.finish();
                        }
                    });
                    return;
                }
                FlipboardManager.log.info("relogin failed: %s", serviceName);
            }
        });
    }

    @Override
    public final void onCancel(DialogFragment dialogFragment) {
        super.onCancel(dialogFragment);
        this.manager.hasRequestedLocale = false;
    }
}
