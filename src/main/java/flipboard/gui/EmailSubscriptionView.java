/*
 * Shows an email signup panel: an icon, title and body text, an email field, a go button and terms
 * text, laid out by hand in a column. create inflates the layout, whose onFinishInflate binds the
 * child fields. It then fills the texts, prefills the Google account email when one exists, and
 * wires the button to create an account with a random password, log usage events and move the user
 * on afterwards. onMeasure gives each child the parent's specs, and onLayout stacks the children
 * from the top or from the bottom depending on the height available.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class EmailSubscriptionView extends FLViewGroup {

    /**
     * This and the other view fields are filled by ButterKnife.bind in onFinishInflate and are
     * null before it runs.
     */
    ImageView iconImageView;

    TextView titleTextView;

    TextView bodyTextView;

    EditText emailInputEditText;

    TextView subscribeButton;

    TextView termsOfAgreement;

    public EmailSubscriptionView(Context context) {
        super(context);
    }

    public EmailSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The inflated root is cast to this class, and its fields are used at once, which depends on
     * inflate having run onFinishInflate. sectionId is used only for navigation after a successful
     * signup.
     */
    public static EmailSubscriptionView create(final FlipboardActivity activity, CharSequence titleText, CharSequence bodyText, final String sectionId) {
        final EmailSubscriptionView view = (EmailSubscriptionView) LayoutInflater.from(activity).inflate(R.layout.email_subscription_view, null);

        view.titleTextView.setText(titleText);
        view.bodyTextView.setText(bodyText);
        String googleAccountEmail = FlipboardUtil.getGoogleAccountEmail(view.getContext());
        // Without a Google account email, the field keeps whatever the layout gives it.
        if (googleAccountEmail != null) {
            view.emailInputEditText.setText(googleAccountEmail);
        }

        view.subscribeButton.setText(activity.getString(R.string.go_button_title));
        view.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // enter_signup is logged on every tap, before the request starts.
                    UsageEvent.create(UsageEvent.EventAction.enter_signup, UsageEvent.EventCategory.app)
                            .set(UsageEvent.CommonEventData.nav_from, "notification_list")
                            .submit();

                    // Shown before the request; the callback dismisses it for both success and
                    // failure.
                    activity.newProgressDialogParams().setMessage(R.string.progress_dialog_creating_account).show();
                    // 130 random bits written in base 32, at most 26 characters. The user never
                    // types a password here.
                    String newPassword = new BigInteger(130, new SecureRandom()).toString(32);
                    FlipboardManager.sharedInstance.createAccount(newPassword, view.emailInputEditText.getText().toString(), null, null, null, null, new Observer() {
                        @Override
                        public void onNotify(Object observable, Object data, Object message) {
                            final FlipboardManager.CreateAccountMessage result = (FlipboardManager.CreateAccountMessage) data;
                            // The result is handled on the main thread because it touches dialogs,
                            // toasts, usage events and activities.
                            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                                public void run() {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit_signup, UsageEvent.EventCategory.app)
                                            .set(UsageEvent.CommonEventData.method, "flipboard")
                                            .set(UsageEvent.CommonEventData.nav_from, "notification_list");
                                    if (result == FlipboardManager.CreateAccountMessage.SUCCEEDED) {
                                        // The confirmation dialog appears only while the activity
                                        // is resumed; the success event is logged either way.
                                        if (activity.resumed) {
                                            new FLAlertDialog.Builder(activity).setTitle(R.string.account_created_title).setMessage(R.string.account_created_message).setPositiveButton(R.string.ok, null).show();
                                        }
                                        event.set(UsageEvent.CommonEventData.success, 1);
                                    } else {
                                        String messageText = (String) message;
                                        String errorMessage;
                                        // Server text is shown only for FAILED_WITH_MESSAGE with
                                        // non-empty text. Every other failure, including null
                                        // text, gets the generic registration error string.
                                        if (result == FlipboardManager.CreateAccountMessage.FAILED_WITH_MESSAGE && !TextUtils.isEmpty(messageText)) {
                                            errorMessage = messageText;
                                        } else {
                                            errorMessage = activity.getResources().getString(R.string.account_registration_error);
                                        }
                                        activity.getToast().showWithIcon(R.drawable.toast_x, errorMessage);
                                        event.set(UsageEvent.CommonEventData.success, 0);
                                    }
                                    event.submit();
                                    activity.dismissProgressDialog();
                                    // After success, tab-style roots open the first tab with
                                    // sectionId. Otherwise only a ContentDrawerTabletActivity is
                                    // told about the new account.
                                    if (result == FlipboardManager.CreateAccountMessage.SUCCEEDED) {
                                        if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TAB) {
                                            ActivityUtil.openFirstTab(activity, sectionId);
                                        } else {
                                            if (activity instanceof ContentDrawerTabletActivity) {
                                                ((ContentDrawerTabletActivity) activity).onAccountCreated();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });

        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before create touches the fields, since the generated binder is what fills
        // them.
        ButterKnife.bind(this);

        emailInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard when the email field loses focus.
                if (!hasFocus) {
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child gets the parent's own specs, and the view then takes exactly the spec sizes,
        // whatever its children measured.
        measureChildView(iconImageView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(bodyTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(emailInputEditText, widthMeasureSpec, heightMeasureSpec);
        measureChildView(subscribeButton, widthMeasureSpec, heightMeasureSpec);
        measureChildView(termsOfAgreement, widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x1 = getPaddingLeft();
        // x1 to x2 is the content width in local coordinates, which is why r - l is used rather
        // than r.
        int x2 = r - l - getPaddingRight();
        int y = getPaddingTop();
        // The icon always goes first at the top, and y advances by the space it takes.
        y += layoutChildFromTop(iconImageView, y, x1, x2, 1);

        // Chooses the layout from the inner height, compared with 514dp converted to pixels.
        boolean isTallerThanFiveWeek = b - t - getPaddingTop() - getPaddingBottom() >= AndroidUtil.dpToPx(514.0F, getContext());
        if (isTallerThanFiveWeek) {
            y += layoutChildFromTop(titleTextView, y, x1, x2, 1);
            y += layoutChildFromTop(bodyTextView, y, x1, x2, 1);
            // Example: inner bottom at 1000, y at 400 after the body text, and 300 for the form
            // rows leave 300 spare; half of that, 150, is added, so the form starts at 550.
            int viewsHeight = getTotalHeightWithMargins(new View[] { emailInputEditText, subscribeButton, termsOfAgreement });
            // Clamped at 0, so content that overfills never moves the form upward.
            int remainHeight = Math.max(0, b - t - getPaddingBottom() - y - viewsHeight);
            y += remainHeight / 2;
            y += layoutChildFromTop(emailInputEditText, y, x1, x2, 1);
            y += layoutChildFromTop(subscribeButton, y, x1, x2, 1);
            y += layoutChildFromTop(termsOfAgreement, y, x1, x2, 1);
        } else {
            // The shorter layout stacks from the bottom edge upward: terms at the very bottom, and
            // the title placed last, just above the body text.
            y = b - t - getPaddingBottom();
            y -= layoutChildFromBottom(termsOfAgreement, y, x1, x2, 1);
            y -= layoutChildFromBottom(subscribeButton, y, x1, x2, 1);
            y -= layoutChildFromBottom(emailInputEditText, y, x1, x2, 1);
            y -= layoutChildFromBottom(bodyTextView, y, x1, x2, 1);
            y -= layoutChildFromBottom(titleTextView, y, x1, x2, 1);
        }
    }
}
