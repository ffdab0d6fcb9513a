package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import flipboard.app.FlipboardApplication;

/**
 * Alert dialog fragment: title, message, up to three buttons or a list of items. Clicks go to
 * dialogListener.
 */
public class FLAlertDialogFragment extends FLDialogFragment implements DialogInterface.OnClickListener {
    public String title;
    public String message;
    public String positiveButtonText;
    public String negativeButtonText;
    public String neutralButtonText;
    public CharSequence[] items;
    /** With items, the row shown as chosen; -1 shows a plain list. */
    int selectedItem = -1;

    static String string(int resId) {
        return FlipboardApplication.instance.getString(resId);
    }

    public void setTitle(int resId) {
        title = string(resId);
    }

    public void setMessage(int resId) {
        message = string(resId);
    }

    public void setPositiveButton(int resId) {
        positiveButtonText = string(resId);
    }

    public void setNegativeButton(int resId) {
        negativeButtonText = string(resId);
    }

    public void setNeutralButton(int resId) {
        neutralButtonText = string(resId);
    }

    public void setItems(CharSequence[] items, int selectedItem) {
        this.items = items;
        this.selectedItem = selectedItem;
    }

    AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
        if (items != null) {
            if (selectedItem >= 0) {
                builder.setSingleChoiceItems(items, selectedItem, this);
            } else {
                builder.setItems(items, this);
            }
        }
        return builder.setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this)
                .setNeutralButton(neutralButtonText, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog().create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialogListener == null) {
            return;
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialogListener.onPositiveClick(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogListener.onNegativeClick(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                dialogListener.onNeutralClick(this);
                break;
            default:
                dialogListener.onItemClick(this, which);
        }
    }
}
