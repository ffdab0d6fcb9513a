package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FLEditText;

/**
 * Alert dialog fragment holding one text field, set up from the public fields before showing.
 */
public class EditTextDialogFragment extends FLAlertDialogFragment {
    public FLEditText editText;
    public CharSequence initialText;
    public String hint;
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public boolean singleLine;
    public int maxLines;
    /** Shown as a counter; with limitCharacters the text is also cut at this length. */
    public int maxCharacters;
    public boolean limitCharacters;
    public final List<METValidator> validators = new ArrayList<>();
    /** When false the buttons only report to dialogListener, which then dismisses. */
    public boolean dismissOnButtonClick = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new FLEditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        editText.setSingleLine(singleLine);
        if (maxLines > 0) {
            editText.setMaxLines(maxLines);
        }
        if (maxCharacters > 0) {
            editText.setMaxCharacters(maxCharacters);
            if (limitCharacters) {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharacters)});
            }
        }
        for (METValidator validator : validators) {
            editText.addValidator(validator);
        }
        editText.setHint(hint);
        if (initialText != null) {
            editText.setText(initialText);
            editText.setSelection(editText.getText().length());
        }
        return buildDialog().setView(editText).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!dismissOnButtonClick) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            for (final int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextDialogFragment.this.onClick(dialog, which);
                    }
                });
            }
        }
    }
}
