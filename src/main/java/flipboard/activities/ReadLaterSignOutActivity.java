/*
 * Shows one read-later account, with the service name as the toolbar title and the username below,
 * taken from the launching intent's extras. With no extras it finishes at once. signOut asks for
 * confirmation. On OK it logs out the service, finishes with result code 10, and the caller
 * refreshes its list on return. Cancel only closes the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class ReadLaterSignOutActivity extends FlipboardActivity {
	String accountId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			setContentView(R.layout.read_later_sign_out);
			getToolbar().setTitle(extras.getString("account_name"));
			((FLStaticTextView) findViewById(2131886982)).setText(extras.getString("account_username"));
			this.accountId = extras.getString("account_id");
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. The service name comes from the config for
	 * accountId and fills both the dialog title and the message.
	 */
	public void signOut(View v) {
		String serviceName = FlipboardManager.sharedInstance.getConfigService(String.valueOf(this.accountId)).getName();
		FLAlertDialog.Builder builder = new FLAlertDialog.Builder(this).setTitle(Format.format(getString(R.string.remove_account_dialog_title), serviceName)).setMessage(Format.format(getString(R.string.remove_account_dialog_msg), serviceName));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before logging out and finishing, so it is not left
				// attached to a finishing activity.
				ReadLaterSignOutActivity.this.dismissDialogSafely(dialog);
				ReadLaterSignOutActivity.this.flipboardManager.logoutService(ReadLaterSignOutActivity.this.accountId);
				ReadLaterSignOutActivity.this.setResult(10);
				ReadLaterSignOutActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ReadLaterSignOutActivity.this.dismissDialogSafely(dialog);
			}
		});
		showDialogSafely(builder);
	}

	@Override
	public final String getCurrentScreenName() {
		return "read_later_sign_out";
	}
}
