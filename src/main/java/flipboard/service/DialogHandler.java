package flipboard.service;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;

/**
 * The app's common dialogs: maintenance, errors, messages and a loading spinner, shown on a
 * resumed activity and found again by their tag.
 */
public class DialogHandler {

    /** While the server is down for maintenance, says so; nothing happens otherwise. */
    public static void checkMaintenance(FlipboardActivity activity) {
        FlipboardManager manager = FlipboardManager.sharedInstance;
        if (manager.inMaintenance) {
            String message = manager.maintenanceMessage != null ? manager.maintenanceMessage : activity.getString(R.string.maintenance_message);
            showDialog(activity, activity.getString(R.string.maintenance_title), message, false, "maintenance");
        }
    }

    public static void showEmptyFeedDialog(FlipboardActivity activity) {
        showDialog(activity, null, activity.getString(R.string.empty_feed_message), false, "empty_feed");
    }

    public static void showMessageDialog(FlipboardActivity activity, String title, String message, boolean finishOnDismiss) {
        showDialog(activity, title, message, finishOnDismiss, "message");
    }

    public static void showErrorDialog(FlipboardActivity activity, String title, String message, boolean finishOnDismiss) {
        showDialog(activity, title, message, finishOnDismiss, "error");
    }

    private static void showDialog(final FlipboardActivity activity, String title, String message, final boolean finishOnDismiss, String tag) {
        if (activity == null || !activity.resumed || activity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.title = title;
        dialog.message = message;
        dialog.setPositiveButton(R.string.ok);
        if (finishOnDismiss) {
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onDismiss(DialogFragment dialogFragment) {
                    activity.finish();
                }
            };
        }
        dialog.show(activity, tag);
    }

    public static void showLoadingDialog(FlipboardActivity activity) {
        if (activity == null || !activity.resumed || activity.getSupportFragmentManager().findFragmentByTag("loading") != null) {
            return;
        }
        FLProgressDialogFragment dialog = new FLProgressDialogFragment();
        dialog.setMessage(R.string.please_wait);
        dialog.show(activity, "loading");
    }

    public static void dismissDialog(FlipboardActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
