package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Receives what the user did with an FLDialogFragment. Every callback does nothing here, so a
 * caller overrides only the ones it needs.
 */
public class FLDialogAdapter {
    public void onPositiveClick(DialogFragment dialog) {
    }

    public void onNegativeClick(DialogFragment dialog) {
    }

    public void onNeutralClick(DialogFragment dialog) {
    }

    /** A row of the dialog's item list was clicked. */
    public void onItemClick(DialogFragment dialog, int which) {
    }

    public void onCancel(DialogFragment dialog) {
    }

    public void onDismiss(DialogFragment dialog) {
    }
}
