package flipboard.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Cancelable spinner dialog with a message from resources.
 */
public class FLProgressDialog extends ProgressDialog {
    public FLProgressDialog(Context context, int messageId) {
        super(context);
        setMessage(context.getString(messageId));
        setIndeterminate(true);
        setCancelable(true);
    }
}
