package flipboard.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Cancelable dialog with a horizontal bar that shows progress in percent.
 */
public class FLProgressBarDialog extends ProgressDialog {
    public FLProgressBarDialog(Context context, String message) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setMessage(message);
        setCancelable(true);
    }

    public void setProgressPercent(int percent) {
        setProgress(percent);
    }
}
