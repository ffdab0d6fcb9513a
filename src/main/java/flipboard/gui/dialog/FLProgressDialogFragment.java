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
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getInt("messageId", messageId);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(messageId));
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("messageId", messageId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
