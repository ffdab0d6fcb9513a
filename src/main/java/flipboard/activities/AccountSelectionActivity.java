/*
 * Runs the sign-in or sign-up screen, with the loginOnly intent extra (default true) choosing the
 * mode. onCreate reads the extras, shows or hides each provider button and attaches the form
 * validators. The ViewBinder's click handlers start the provider flows. onActivityResult routes
 * returning results into the Google helper subjects, the Account Kit token subject or a
 * per-request-code branch. Every successful route ends in an AccountHelper login call whose answer
 * arrives in onSignInSucceeded or onSignInFailed. launchingExternal and signedIn decide whether
 * onResume and onPause log enter and exit events. A ViewFlipper shows the button page as child 0
 * and the credential form as child 1.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.rengwuxian.materialedittext.validation.METValidator;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextWatcherAdapter;
import flipboard.gui.IconButton;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.AccountKitApiHelper;
import flipboard.service.DialogHandler;
import flipboard.service.FacebookApiHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.GoogleApiHelper;
import flipboard.service.GoogleApiHelperSignInResultCallback;
import flipboard.service.SamsungHelper;
import flipboard.service.WeChatServiceManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.TOCBuilder;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class AccountSelectionActivity extends FlipboardActivity implements AccountHelper.LoginResultListener {
    ViewFlipper viewFlipper;
    TextView titleTextView;
    TextView subtitleTextView;
    IconButton emailButton;
    View phoneButton;
    View googleSsoButton;
    View facebookSsoButton;
    View twitterSsoButton;
    View weChatSsoButton;
    View samsungSsoButton;
    FLEditText usernameOrEmailEditText;
    FLEditText fullNameEditText;
    FLEditText passwordEditText;
    TextView helpLinkTextView;
    IconButton nextButton;

    /**
     * Next button text colors, switched by the form watcher as the fields become valid or invalid.
     */
    int enabledTextColor;

    int disabledTextColor;

    /**
     * Upper bound on full-name length, checked only in sign-up mode.
     */
    int maxFullNameLength;

    /**
     * True if user created account or logged in successfully.
     */
    boolean signedIn;

    /**
     * Set by the provider handlers before leaving for another screen. It suppresses the exit event
     * in onPause and the enter event in the following onResume.
     */
    boolean launchingExternal;
    String navFrom;
    String inviteCode;

    /**
     * True for sign-in and false for sign-up. It picks the titles, the visible buttons, the
     * validators, the login call and the way finishWithResult exits.
     */
    boolean loginOnly;
    boolean firstLaunch;
    boolean initializedFromBriefing;
    GoogleApiHelper googleApiHelper;
    FacebookApiHelper facebookApiHelper;
    WeChatServiceManager weChatServiceManager;
    AccountKitApiHelper accountKitApiHelper;
    /**
     * Display name from a Smart Lock hint, passed to createAccount. It is null when the form was
     * opened without a credential.
     */
    String credentialDisplayName;

    /**
     * Exists only after a WeChat tap, and onDestroy ends it.
     */
    Subscription weChatSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gesturesEnabled = false;
        setContentView(2130903067);
        // Binding must follow setContentView because the binder looks views up in the content that
        // was just set.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // A missing extra means sign-in mode.
        loginOnly = intent.getBooleanExtra("extra_login_only", true);
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        firstLaunch = intent.getBooleanExtra("in_first_launch", false);
        // Opening from the briefing forces the navigation source to "briefing" and ignores the
        // extra.
        navFrom = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");
        inviteCode = intent.getStringExtra("extra_invite");

        if (loginOnly) {
            titleTextView.setText(2131427861);
            subtitleTextView.setVisibility(View.GONE);
            nextButton.setText(2131427861);
        } else {
            titleTextView.setText(2131427666);
            subtitleTextView.setVisibility(View.VISIBLE);
            nextButton.setText(2131427550);
        }

        // Phone sign-in is offered only in sign-in mode, outside the briefing flow and outside
        // China builds. Otherwise the phone button is hidden and the email button loses its
        // margins and joined icon layout.
        if (loginOnly && !initializedFromBriefing && !FlipboardManager.isChinaBuild) {
            accountKitApiHelper = new AccountKitApiHelper(this);
            Observable<String> tokenObservable =
                    accountKitApiHelper.tokenSubject
                            .asObservable()
                            .compose(BindTransformer.bindActivity(this));
            Subscriber<String> subscriber = new SubscriberAdapter<String>() {
                @Override
                public void onNext(String result) {
                    // A null token, which onActivityResult can push when no token came back, is
                    // ignored, so no dialog or login starts.
                    if (result != null) {
                        showProgressDialog();
                        AccountHelper.loginWithSsoToken("facebookaccountkit", result, loginOnly, AccountSelectionActivity.this);
                    }
                }
            };
            tokenObservable.subscribe(subscriber);
        } else {
            emailButton.setCenterIconAndTextTogether(false);
            phoneButton.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) emailButton.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        if (FlipboardManager.isChinaBuild) {
            googleSsoButton.setVisibility(View.GONE);
        } else {
            // The runnable nulls the helper and hides the Google button. Every later Google path
            // checks googleApiHelper for null, so once this runs those paths are skipped.
            googleApiHelper = new GoogleApiHelper(this, new Runnable() {
                @Override
                public void run() {
                    googleApiHelper = null;
                    googleSsoButton.setVisibility(View.GONE);
                }
            });
        }

        if (initializedFromBriefing || FlipboardManager.isChinaBuild) {
            facebookSsoButton.setVisibility(View.GONE);
        } else {
            facebookApiHelper = new FacebookApiHelper();
        }

        if (!loginOnly || FlipboardManager.isChinaBuild) {
            twitterSsoButton.setVisibility(View.GONE);
        }

        // The manager is left null here, so the condition below is true and the WeChat button is
        // hidden.
        weChatServiceManager = null;
        if (weChatServiceManager == null || !weChatServiceManager.isAvailable()) {
            weChatSsoButton.setVisibility(View.GONE);
        }

        // The Samsung button stays visible only when opened from the briefing on a supported
        // device.
        if (!initializedFromBriefing || !SamsungHelper.isSupported(this)) {
            samsungSsoButton.setVisibility(View.GONE);
        }

        // Next stays disabled until the watcher sees every field valid. In sign-in mode the
        // full-name field gets no watcher and no validators, so only the login and password fields
        // trigger the check.
        nextButton.setEnabled(false);
        FLTextWatcherAdapter textWatcher = new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean enabled = usernameOrEmailEditText.isValid() &&
                        passwordEditText.isValid() &&
                        fullNameEditText.isValid();

                nextButton.setEnabled(enabled);
                nextButton.setTextColor(enabled ? enabledTextColor : disabledTextColor);
            }
        };
        usernameOrEmailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        // Requires at least one non-space character, so "   " fails while " a " passes.
        METValidator stringNotEmptyValidator = new METValidator(getString(2131427641)) {
            @Override
            public final boolean isValid(CharSequence text, boolean isEmpty) {
                return text.toString().trim().length() > 0;
            }
        };
        usernameOrEmailEditText.addValidator(stringNotEmptyValidator);
        passwordEditText
                .addValidator(stringNotEmptyValidator)
                .addValidator(new METValidator(getString(2131427929)) {
                    @Override
                    public final boolean isValid(CharSequence text, boolean isEmpty) {
                        // The password is checked untrimmed: "abcde" fails and "abcdef" passes.
                        return text.length() >= 6;
                    }
                });

        if (loginOnly) {
            usernameOrEmailEditText.setHint(2131428161);
            fullNameEditText.setVisibility(View.GONE);
            helpLinkTextView.setPaintFlags(helpLinkTextView.getPaintFlags() | (Paint.UNDERLINE_TEXT_FLAG));
            helpLinkTextView.setVisibility(View.VISIBLE);
        } else {
            usernameOrEmailEditText.setHint(2131427631);
            // Only sign-up requires the login to match an email address pattern. Sign-in accepts a
            // username as well.
            usernameOrEmailEditText.addValidator(new RegexpValidator(getString(2131427640), Patterns.EMAIL_ADDRESS.pattern()));

            fullNameEditText.addTextChangedListener(textWatcher);
            fullNameEditText.addValidator(stringNotEmptyValidator)
                    .addValidator(new METValidator(getString(2131427643)) {
                        @Override
                        public final boolean isValid(CharSequence text, boolean isEmpty) {
                            // With maxFullNameLength 40, for example, a 41-character name fails.
                            return text.length() <= maxFullNameLength;
                        }
                    });
            helpLinkTextView.setVisibility(View.GONE);
        }

        usernameOrEmailEditText.setFloatingLabelText(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscription exists only if the WeChat button was tapped.
        if (weChatSubscription != null) {
            weChatSubscription.unsubscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!launchingExternal) {
            boolean isFirstLaunch = firstLaunch;
            boolean isLoginOnly = loginOnly;
            String from = navFrom;

            UsageEvent event;
            if (isFirstLaunch) {
                event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.type, isLoginOnly ? "signin" : "signup");
            } else {
                event = UsageEvent.create(isLoginOnly ? UsageEvent.EventAction.enter_signin : UsageEvent.EventAction.enter_signup, UsageEvent.EventCategory.app);
            }
            event.set(UsageEvent.CommonEventData.nav_from, from);
            event.submit();
        }
        launchingExternal = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving without a sign-in is logged as an exit with result 0. After success,
        // onSignInSucceeded has already logged result 1.
        if (!launchingExternal && !signedIn) {
            logSignInExit(firstLaunch, loginOnly, null, false, null, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // On the form page, Back flips to the button page instead of leaving the activity.
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setInAnimation(this, 2130968612);
            viewFlipper.setOutAnimation(this, 2130968613);
            viewFlipper.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the form from a Smart Lock credential or clears it, flips to the form page and focuses
     * the first field that needs input.
     */
    final void showCredentialForm(AccountHelper.UserCredential userCredential) {
        if (userCredential != null) {
            credentialDisplayName = userCredential.displayName;
            usernameOrEmailEditText.setText(userCredential.login);
            fullNameEditText.setText(userCredential.socialToken);
            passwordEditText.setText(userCredential.password);
        } else {
            credentialDisplayName = null;
            usernameOrEmailEditText.setText(null);
            fullNameEditText.setText(null);
            passwordEditText.setText(null);
        }

        // An empty login, from null or from a credential without one, falls back to the device's
        // Google account email.
        if (TextUtils.isEmpty(usernameOrEmailEditText.getText())) {
            usernameOrEmailEditText.setText(FlipboardUtil.getGoogleAccountEmail(this));
        }

        // Errors are cleared so the validators' messages from the pre-fill do not show before the
        // user types.
        usernameOrEmailEditText.setError(null);
        fullNameEditText.setError(null);
        passwordEditText.setError(null);

        viewFlipper.setInAnimation(this, 2130968611);
        viewFlipper.setOutAnimation(this, 2130968614);
        viewFlipper.setDisplayedChild(1);

        boolean usernameEmpty = TextUtils.isEmpty(usernameOrEmailEditText.getText());
        boolean fullNameEmpty = TextUtils.isEmpty(fullNameEditText.getText());
        // Focus goes to the login when it is empty. Otherwise, in sign-up, it goes to the full
        // name when that is empty, and in every other case to the password.
        final View focus = usernameEmpty ? usernameOrEmailEditText :
                (!loginOnly && fullNameEmpty ? fullNameEditText : passwordEditText);
        // The request is posted so focus and the keyboard are applied after the flip has been laid
        // out.
        focus.post(new Runnable() {
            @Override
            public void run() {
                focus.requestFocus();
                AndroidUtil.showSoftKeyboard(AccountSelectionActivity.this, focus, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean handled;

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to Facebook's callback manager, which is how the callback
        // registered in the Facebook click handler is invoked.
        if (facebookApiHelper != null) {
            facebookApiHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (googleApiHelper != null) {
            GoogleApiHelper helper = googleApiHelper;
            // A saved-credential result emits the credential when one is present. Any other
            // outcome emits an empty hint, so the email tap always gets an answer and opens a
            // form.
            if (requestCode == helper.credentialRequestCode) {
                if (resultCode == RESULT_OK) {
                    AccountHelper.UserCredential credential = GoogleApiHelper.getUserCredential(data);
                    if (credential != null) {
                        helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.credential, credential));
                    } else {
                        helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, null));
                    }
                } else {
                    helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, null));
                }
                handled = true;
            } else if (requestCode == helper.hintRequestCode) {
                // A cancelled hint picker emits nothing, so the email tap's subscriber receives no
                // value and the button page stays shown.
                if (resultCode == RESULT_OK) {
                    helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, GoogleApiHelper.getUserCredential(data)));
                } else if (resultCode != RESULT_CANCELED) {
                    helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, null));
                }
                handled = true;
            } else if (requestCode == helper.saveRequestCode) {
                // A Smart Lock save resolution, whatever its outcome, releases the waiter set up
                // in onSignInSucceeded so the screen finishes.
                helper.signInResults.onNext(null);
                handled = true;
            } else {
                handled = false;
            }
            // Results claimed by a helper return here so the request-code switch below never sees
            // them.
            if (handled) {
                return;
            }
        }

        if (accountKitApiHelper != null) {
            AccountKitApiHelper helper = accountKitApiHelper;
            if (requestCode == helper.requestCode) {
                String token = AccountKitApiHelper.getTokenFromResult(data);
                // The token may be null. The onCreate subscriber then does nothing.
                helper.tokenSubject.onNext(token);
                handled = true;
            } else {
                handled = false;
            }
            if (handled) {
                return;
            }
        }

        switch (requestCode) {
            case 132:
                if (resultCode == RESULT_OK) {
                    // Runs on FlipboardManager's looper because GoogleAuthUtil.getToken blocks and
                    // must not run on the main thread.
                    FlipboardManager.sharedInstance.submitOnLooper(new Runnable() {
                        @Override
                        public void run() {
                            GoogleApiHelper signInHelper = googleApiHelper;
                            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                            // On failure signInAccount is left as it is, and no token is fetched
                            // unless an account with an email is present.
                            if (result != null && result.isSuccess()) {
                                signInHelper.signInAccount = result.getSignInAccount();
                            }
                            GoogleApiHelper tokenHelper = googleApiHelper;
                            GoogleApiHelper.AccessTokenResultHandler handler = new GoogleApiHelper.AccessTokenResultHandler() {
                                @Override
                                public final void handleToken(String token) {
                                    // Signs the Google session out after the token is obtained,
                                    // then shows the dialog on the UI thread, since this runs on
                                    // the looper thread.
                                    googleApiHelper.signOut(AccountSelectionActivity.this);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgressDialog();
                                        }
                                    });

                                    AccountHelper.loginWithSsoToken("googleplus", token, loginOnly, AccountSelectionActivity.this);
                                }

                                @Override
                                public final void handleIntent(Intent intent) {
                                    // A recoverable auth error launches the consent screen under
                                    // 132 again, so this same branch retries once the user
                                    // approves.
                                    launchingExternal = true;
                                    startActivityForResult(intent, 132);
                                }
                            };
                            if (tokenHelper.signInAccount != null && tokenHelper.signInAccount.getEmail() != null) {
                                try {
                                    tokenHelper.accessToken = GoogleAuthUtil.getToken(AccountSelectionActivity.this, tokenHelper.signInAccount.getEmail(),
                                            "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/plus.profile.emails.read https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email");
                                    handler.handleToken(tokenHelper.accessToken);
                                } catch (UserRecoverableAuthException e) {
                                    handler.handleIntent(e.getIntent());
                                } catch (IOException | GoogleAuthException e) {
                                    e.printStackTrace();
                                    // A failed token fetch still calls the login with a null token
                                    // and leaves the server response to report the failure.
                                    handler.handleToken(null);
                                }
                            }
                        }
                    });
                }
                break;
            case 133:
                if (resultCode == RESULT_OK) {
                    // Missing data counts as a new user.
                    boolean existingUser = data != null && data.getBooleanExtra("result_data_is_existing_user", false);
                    onSignInSucceeded(AccountHelper.SignInMethod.twitter, existingUser, null);
                }
                break;
            case 134:
                if (resultCode == RESULT_OK) {
                    // An acknowledged Samsung sign-in moves on to the OAuth-code request answered
                    // under 135. A refusal and a non-OK result show different failure messages.
                    if (SamsungHelper.isSignInAcknowledged(data)) {
                        launchingExternal = true;
                        SamsungHelper.requestOAuthCode(this);
                    } else {
                        onSignInFailed(getString(2131427982));
                    }
                } else {
                    onSignInFailed(getString(2131427983));
                }
                break;
            case 135:
                if (resultCode == RESULT_OK) {
                    String code = SamsungHelper.getCode(data);
                    String state = SamsungHelper.getState(data);
                    // The code and state from Samsung are exchanged through the server login.
                    AccountHelper.loginWithOAuthCode("samsung", code, state, loginOnly, this);
                }
                break;
        }
    }

    final void finishWithResult() {
        // The briefing caller gets RESULT_OK. Sign-in relaunches LaunchActivity in a fresh task,
        // clearing this one. Sign-up returns RESULT_OK with the invite code.
        if (initializedFromBriefing) {
            setResult(RESULT_OK);
            finish();
        } else if (loginOnly) {
            Intent intent = LaunchActivity.createIntent(AccountSelectionActivity.this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("extra_invite", inviteCode));
            finish();
        }
    }

    @Override
    final public void onSignInSucceeded(AccountHelper.SignInMethod method, boolean existingUser, AccountHelper.UserCredential userCredential) {
        // signedIn is set before anything else so the onPause that follows the finish does not log
        // an exit.
        signedIn = true;
        logSignInExit(firstLaunch, loginOnly, method, existingUser, userCredential, 1);

        if (!loginOnly) {
            // In sign-up, an existing account flags the table of contents for a relaunch.
            TOCBuilder.needsRelaunch = existingUser;
        }

        dismissProgressDialog();

        if (!loginOnly) {
            TOCBuilder.tocTarget = method.name();
            if (initializedFromBriefing) {
                // A sign-up from the briefing clears first-launch state and applies the
                // first-launch config to the user when one exists.
                FlipboardManager.sharedInstance.clearFirstLaunch();
                ConfigFirstLaunch configFirstLaunch = FlipboardManager.sharedInstance.getFirstLaunchConfig();
                if (configFirstLaunch != null) {
                    FlipboardManager.sharedInstance.user.applyFirstLaunchConfig(configFirstLaunch, 0, "briefing_default");
                }
            }

        }

        // When a Google helper and a credential are present, finishing waits for one signInResults
        // value. Otherwise the screen finishes at once.
        if (googleApiHelper != null && userCredential != null) {
            Observable<Object> signInSucceeded =
                    googleApiHelper.signInResults
                            .asObservable()
                            .first()
                            .compose(BindTransformer.bindActivity(this));
            Subscriber<Object> subscriber = new SubscriberAdapter<Object>() {
                @Override
                public void onNext(Object result) {
                    finishWithResult();
                }
            };
            signInSucceeded.subscribe(subscriber);

            // Save the credential to Smart Lock when the client is connected
            GoogleApiHelper helper = googleApiHelper;
            String login = userCredential.login;
            String password = userCredential.password;
            if (helper.apiClient != null && helper.apiClient.isConnected()) {
                Credential.Builder builder = new Credential.Builder(login);
                builder.setPassword(password);
                Credential credential = builder.build();
                // The save result is handled by GoogleApiHelperSignInResultCallback. A save that
                // needs a resolution returns through saveRequestCode, which also emits on
                // signInResults.
                Auth.CredentialsApi.save(helper.apiClient, credential)
                        .setResultCallback(new GoogleApiHelperSignInResultCallback(helper, this));
            } else {
                helper.signInResults.onNext(null);
            }
        } else {
            finishWithResult();
        }
    }

    @Override
    final public void onSignInFailed(String message) {
        dismissProgressDialog();
        // A null or empty message is replaced by a default text.
        if (TextUtils.isEmpty(message)) {
            message = getString(2131427934);
        }
        if (loginOnly) {
            FLAlertDialog.Builder dialog = new FLAlertDialog.Builder(this)
                    .setTitle(getString(2131427705))
                    .setNegativeButton(2131427922, null);

            // The help button is added only when the config provides a help URL.
            final String helpUrl = flipboardManager.getConfigSettings().AccountHelpURLString;
            if (helpUrl != null) {
                dialog.setNeutralButton(2131427728, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlipboardUtil.openArticleShare(AccountSelectionActivity.this,
                                FlipboardManager.sharedInstance.buildFlapUrl(helpUrl), null);
                    }
                });
            }
            dialog.setMessage(message);
            showDialogSafely(dialog);
        } else {
            // Sign-up failures use a plain message dialog without the help option.
            DialogHandler.showMessageDialog(this, getString(2131427558), message, false);
        }
    }

    final void showProgressDialog() {
        FlipboardActivity.ProgressDialogParams params = newProgressDialogParams()
                .setMessage(loginOnly ? 2131428101 : 2131427637);
        // The dialog is not cancelable so it cannot be dismissed mid-login. Only the success and
        // failure callbacks dismiss it.
        params.cancelable = false;
        params.show();
    }

    /**
     * Static so the ViewBinder's click handlers can log through it. The event type distinguishes
     * sign-in taps from sign-up taps.
     */
    public static void logSignInTap(boolean isLoginOnly, AccountHelper.SignInMethod method) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, isLoginOnly ? "signin_tap" : "signup_tap")
                .set(UsageEvent.CommonEventData.target_id, method)
                .submit();
    }

    /**
     * result is 1 for success and 0 for leaving without signing in, and method is null in the
     * abandoned case.
     */
    private void logSignInExit(boolean isFirstLaunch, boolean isLoginOnly, AccountHelper.SignInMethod method, boolean isExistingUser, AccountHelper.UserCredential credential, int result) {
        UsageEvent event;
        if (isFirstLaunch) {
            event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            event.set(UsageEvent.CommonEventData.type, isLoginOnly ? "signin" : "signup");
        } else {
            event = UsageEvent.create(isLoginOnly ? UsageEvent.EventAction.exit_signin : UsageEvent.EventAction.exit_signup, UsageEvent.EventCategory.app);
        }
        event.set(UsageEvent.CommonEventData.target_id, method);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.success, result);
        // Only sign-up records whether the account already existed.
        if (!isLoginOnly) {
            event.set(UsageEvent.CommonEventData.method, isExistingUser ? UsageEvent.MethodEventData.existing_user : UsageEvent.MethodEventData.new_user);
        }
        // A successful Smart Lock login is tagged as verified when the credential carries a
        // display name, and unverified otherwise.
        if (result == 1 && credential != null && credential.fromSmartLock) {
            event.set(UsageEvent.CommonEventData.partner_id, "smartlock");
            event.set(UsageEvent.CommonEventData.item_type, credential.displayName != null ? "verified" : "unverified");
        }
        event.submit();
    }

    @Override
    public final String getCurrentScreenName() {
        return "account_selection";
    }
}
