package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog fragment showing a spinner with a message.
 */
public class FLProgressDialogFragment extends FLDialogFragment {
    int messageId;
    public boolean indeterminate = true;
    public DialogInterface.OnCancelListener cancelListener;

    public void setMessage(int resId) {
        messageId = resId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(messageId));
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
