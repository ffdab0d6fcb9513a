/*
 * A header view that prefills the email of the "flipboard" account, lets the user edit it, sends
 * it through updateEmail when confirmed, and shows a success or error dialog. onFinishInflate
 * binds the child views through ButterKnife and logs a display event. The binder's click listener
 * calls confirmEmail. Every dialog requires setActivity to have been called first; while activity
 * is null, results and errors are dropped silently. The two static methods decide whether the
 * prompt should appear and let a preference skip the account-age delay.
 */
package flipboard.gui.section.header;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.Gravity;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.TimeUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This view represents a dialogue which invites the user to provide, or update, the
 * email he or she previously supplied.
 */
public class ConfirmEmailHeaderView extends FLViewGroup {
	/**
	 * Host for the dialogs. It is null until setActivity is called, and every dialog path checks
	 * it.
	 */
	FlipboardActivity activity;

	FLTextView titleTextView;

	FLTextView messageTextView;

	FLEditText emailEditText;

	FLButton confirmButton;

	public ConfirmEmailHeaderView(Context context) {
		super(context);
	}

	public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConfirmEmailHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Binding has to come first, because emailEditText stays null until ButterKnife assigns
		// it.
		ButterKnife.bind(this);

		// The current user's "flipboard" account and its userService are dereferenced with no null
		// check, so both must exist when the view is inflated.
		final String email = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard").userService.email;
		emailEditText.setText(email);

		UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
		usageEvent.set("type", "confirm_email");
		usageEvent.submit();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The button is measured before the edit text so its width plus margins can be reserved.
		// Title and message get the full width.
		measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		measureChildWithMargins(messageTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);

		measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
		measureChildWithMargins(emailEditText, widthMeasureSpec, getWidthWithMargins(confirmButton), heightMeasureSpec, 0);

		// Title and message stack vertically, and the edit text and button share one row as tall
		// as the taller of the two. For example, title 40, message 60, edit 48, button 56 and
		// padding 16+16 give 40+60+56+32 = 188.
		int height = getTotalHeightWithMargins(titleTextView, messageTextView) + Math.max(getHeightWithMargins(emailEditText), getHeightWithMargins(confirmButton)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// height is the bottom content edge, so the button row is anchored to the bottom padding
		// while the title and message are laid out from the top.
		int height = b - t - getPaddingBottom();
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		int top = getPaddingTop();

		top += layoutChildFromTop(titleTextView, top, left, right, Gravity.CENTER);
		layoutChildFromTop(messageTextView, top, left, right, Gravity.CENTER);

		// The button takes the right end of the row and the edit text fills the rest. For example,
		// right = 384 and a button 100 wide with margins give buttonLeft = 284, so the edit text
		// spans from left to 284.
		int buttonLeft = right - getWidthWithMargins(confirmButton);
		layoutChildFromBottom(confirmButton, height, buttonLeft, right, Gravity.CENTER);
		layoutChildFromBottom(emailEditText, height, left, buttonLeft, Gravity.CENTER);
	}

	void confirmEmail() {
		// The text is trimmed first, so input made only of whitespace counts as empty and shows
		// the error dialog without sending a request.
		final String email = emailEditText.getText().toString().trim();
		if (JavaUtil.isEmpty(email)) {
			showErrorDialog(getResources().getString(2131427640));
			return;
		}

		// The request runs on the io scheduler, and results arrive on the main thread so the
		// dialogs and views can be touched safely.
		Observable<FlapObjectResult<String>> observable = FlapClient.getNetwork()
				.updateEmail(email)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());

		observable.subscribe(new Subscriber<FlapObjectResult<String>>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				if (activity != null) {
					showErrorDialog(activity.getString(2131427934));
				}
			}

			@Override
			public void onNext(FlapObjectResult<String> flapObjectResult) {
				if (activity != null) {
					// A response can arrive yet report failure. In that case the server's
					// displaymessage is shown in the error dialog instead.
					if (flapObjectResult.success) {

					/* Success dialog shows an additional button for target API > 14
					 * that opens the device's default mail app.
					 */

						FLAlertDialogFragment dialog = new FLAlertDialogFragment();
						dialog.setTitle(2131427530);
						dialog.message = String.format(getResources().getString(2131427529), email);
						if (Build.VERSION.SDK_INT > 14) {
							FLDialogAdapter adapter = new FLDialogAdapter() {
								@Override
								public void onNegativeClick(DialogFragment dialog) {
									UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
									usageEvent.set("type", "confirm_email_prompt");
									usageEvent.set("method", "not_now");
									usageEvent.submit();
								}

								@Override
								@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								public void onPositiveClick(DialogFragment dialog) {
									UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
									usageEvent.set("type", "confirm_email_prompt");
									usageEvent.set("method", "open_mail");
									usageEvent.submit();

									// makeMainSelectorActivity is only available from API 15,
									// which is why this adapter is built only when SDK_INT > 14.
									Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
									if (getContext() != null && intent != null) {
										getContext().startActivity(intent);
									}
								}
							};
							dialog.setPositiveButton(2131427907);
							dialog.setNegativeButton(2131427927);
							dialog.dialogListener = adapter;
						} else {
							dialog.setNeutralButton(2131427922);
						}
						dialog.show(activity, "confirm_success_dialog");

						UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
						usageEvent.set("type", "confirm_email_prompt");
						usageEvent.submit();

						// The stored email is read again here and compared with the submitted one,
						// so user info is only refreshed when the address actually differs.
						final String currentEmail = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard").userService.email;
						if (!email.equals(currentEmail)) {
							// Email has changed, refresh user info
							FlipboardManager.sharedInstance.currentUser.refreshUserInfo((Flap.TypedResultObserver) null);
						}
					} else {
						showErrorDialog(flapObjectResult.displaymessage);
					}
				}
			}

		});
	}

	/**
	 * Shared by the empty-input check, network errors and failed responses. It does nothing while
	 * activity is null.
	 */
	final void showErrorDialog(String errorMessage) {
		if (activity != null) {
			FLAlertDialogFragment dialogFragment = new FLAlertDialogFragment();
			dialogFragment.setTitle(2131427521);
			dialogFragment.message = errorMessage;
			dialogFragment.setNegativeButton(2131427922);
			dialogFragment.show(activity, "error_dialog");
		}
	}

	public void setActivity(FlipboardActivity activity) {
		this.activity = activity;
	}

	/**
	 * Lets the prompt be shown without waiting for the configured delay.
	 */
	public static void bypassConfirmEmailPrompt() {
		// The flag persists through apply(). notifyAccountUpdated then lets observers of account
		// changes re-check shouldShowConfirmEmailPrompt.
		FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
		FlipboardManager.sharedInstance.notifyAccountUpdated();
	}

	/**
	 * Indicate prompt should be shown if user has not confirmed the email and either the delay
	 * was bypassed by {@link #bypassConfirmEmailPrompt} or the account was created more than
	 * the configured number of days ago.
	 */
	public static boolean shouldShowConfirmEmailPrompt(User user) {
		Account account = user.getAccount("flipboard");
		if (account != null) {
			UserService userService = account.userService;
			// A createdTime of 0 or less turns off the age test, so only the bypass flag can show
			// the prompt. For example, with a delay of 3 days, an unconfirmed account created 5
			// days ago gives 5 > 3, so the result is true.
			if (userService != null && !userService.confirmedEmail &&
					(FlipboardManager.sharedInstance.settingsPrefs.getBoolean("pref_key_bypass_confirm_email_prompt_delay", false)
							|| (userService.createdTime > 0 && TimeUtil.daysSince(userService.createdTime) > FlipboardManager.sharedInstance.getConfigSettings().confirmEmailPromptDelayDays))) {
				return true;
			}
		}
		return false;
	}
}
