/*
 * Binds the account screen's views, click handlers and resource values onto an
 * AccountSelectionActivity, and returns an unbinder that reverses the binding. bind looks up each
 * required view by id, casts it into the activity's field, and for clickable views also keeps the
 * raw view in an InnerUnbinder so unbind can detach its listener later. Each sign-in button
 * handler sets launchingExternal, logs the tap and starts one provider flow. The flow's answer
 * comes back through the activity's onActivityResult, a subject or a callback, and then into an
 * AccountHelper login call that reports to onSignInSucceeded or onSignInFailed. bind must run
 * after the layout is set, and unbind may run only once.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Pair;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.CredentialRequest;

import flipboard.app.FlipboardApplication;
import flipboard.service.AccountKitApiHelper;
import flipboard.service.FacebookApiHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.GoogleApiHelper;
import flipboard.service.GoogleApiHelperCredentialCallback;
import flipboard.service.GoogleApiHelperCredentialRequestCallback;
import flipboard.service.SamsungHelper;
import flipboard.service.WeChatServiceManager;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.AccountHelper;
import flipboard.util.FlipboardUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * bind ignores the type parameter T and casts targetObject to AccountSelectionActivity directly,
 * so any subclass is bound through the base class fields.
 */
public class AccountSelectionActivity$$ViewBinder<T extends AccountSelectionActivity> implements ViewBinder {
  /**
   * source is the root that finder searches and takes the context from. The returned InnerUnbinder
   * is the only handle that can later clear every field and listener set here.
   */
  @Override public final Unbinder bind(final Finder finder, Object targetObject, Object source) {
    final AccountSelectionActivity target = (AccountSelectionActivity) targetObject;
    InnerUnbinder<AccountSelectionActivity> lambdaTarget = new InnerUnbinder<>(target);

    View view;
    // findRequiredView fails instead of returning null when the id is absent. The quoted text
    // names the field in that error, so a layout missing any of these views stops binding at this
    // point.
    view = finder.findRequiredView(source, 2131886236, "field 'viewFlipper'");
    target.viewFlipper = finder.castView(view, 2131886236, "field 'viewFlipper'");
    view = finder.findRequiredView(source, 2131886237, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, 2131886237, "field 'titleTextView'");
    view = finder.findRequiredView(source, 2131886238, "field 'subtitleTextView'");
    target.subtitleTextView = finder.castView(view, 2131886238, "field 'subtitleTextView'");
    view = finder.findRequiredView(source, 2131886239, "field 'emailButton' and method 'onClickEmailButton'");
    target.emailButton = finder.castView(view, 2131886239, "field 'emailButton'");
    // The raw view is kept apart from the activity field so unbind can still reach it to remove
    // the listener after the activity fields have been nulled.
    lambdaTarget.emailButton = view;
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // processed, so a double tap does not start two sign-in flows.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        final AccountSelectionActivity activity = target;
        // With launchingExternal true, onPause skips the exit event while the external flow runs,
        // and the next onResume skips the enter event and clears the flag.
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.flipboard);

        // If couldn't show google smart lock to help auto-fill credentials, then present sign up flow.
        if (FlipboardApplication.enabled || activity.googleApiHelper == null) {
          // Passing null clears every form field. showCredentialForm then pre-fills the login
          // field with the device's Google account email when it is still empty.
          activity.showCredentialForm(null);
        } else {
          Observable<Pair<GoogleApiHelper.CredentialResultType, AccountHelper.UserCredential>>
                  signInSucceeded =
                    activity.googleApiHelper.credentialResults
                  .asObservable()
                  .first()
                  .compose(BindTransformer.bindActivity(activity));
          signInSucceeded.subscribe(new SubscriberAdapter<Pair<GoogleApiHelper.CredentialResultType, AccountHelper.UserCredential>>() {
            @Override
            public void onNext(Pair<GoogleApiHelper.CredentialResultType, AccountHelper.UserCredential> value) {
              GoogleApiHelper.CredentialResultType type = value.first;
              AccountHelper.UserCredential userCredential = value.second;
              // A credential type means a saved login was found, so the user is logged in directly
              // behind a progress dialog. signInHints opens the form pre-filled with the hint, or
              // empty when the hint is null. Any other type is ignored.
              if (type == GoogleApiHelper.CredentialResultType.credential) {
                activity.showProgressDialog();
                AccountHelper.loginWithUserCredential(userCredential, activity);
              } else if (type == GoogleApiHelper.CredentialResultType.signInHints) {
                activity.showCredentialForm(userCredential);
              }
            }

            @Override
            public void onError(Throwable e) {
              // Any failure of the credential stream falls back to an empty sign-up or sign-in
              // form.
              activity.showCredentialForm(null);
            }
          });

          GoogleApiHelper helper = activity.googleApiHelper;
          // Sign-in mode asks Smart Lock for a saved password credential. Sign-up mode asks for
          // account hints instead.
          if (activity.loginOnly) {
            int requestCode = helper.credentialRequestCode;
            GoogleApiHelper.CredentialResultCallback callback = new GoogleApiHelperCredentialCallback(helper, activity);
            // With no API client there is nothing to query, so the callback is told at once that
            // no credential exists.
            if (helper.apiClient == null) {
              callback.onNoCredential();
            } else {
              CredentialRequest request = new CredentialRequest.Builder()
                      .setPasswordLoginSupported(true)
                      .build();
              // The request result goes to GoogleApiHelperCredentialRequestCallback with
              // requestCode. onActivityResult matches that same helper.credentialRequestCode to
              // turn an activity result into a credentialResults value.
              Auth.CredentialsApi.request(helper.apiClient, request)
                      .setResultCallback(new GoogleApiHelperCredentialRequestCallback(helper, callback, activity, requestCode));
            }
          } else {
            // When no hint picker was started, a null hint is pushed so the subscriber above still
            // opens an empty form.
            boolean requested = helper.requestCredentialHints(activity, true, helper.hintRequestCode);
            if (!requested) {
              helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, null));
            }
          }
        }
      }
    });
    view = finder.findRequiredView(source, 2131886240, "field 'phoneButton' and method 'onClickPhoneButton'");
    target.phoneButton = view;
    lambdaTarget.phoneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.facebookaccountkit);
        AccountKitApiHelper helper = activity.accountKitApiHelper;
        // Any existing Account Kit session is logged out first, so the phone flow always starts
        // from no token.
        if (AccountKit.getCurrentAccessToken() != null) {
          AccountKit.logOut();
        }
        AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        builder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
        AccountKitConfiguration configuration = builder.build();
        // The configuration travels under the extra key that AccountKitActivity reads.
        // onActivityResult matches helper.requestCode and pushes the returned token into
        // tokenSubject, which onCreate observes. accountKitApiHelper exists only when the phone
        // button is left visible.
        activity.startActivityForResult(new Intent(activity, AccountKitActivity.class)
                .putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configuration), helper.requestCode);
        // Replaces the default activity transition with the given enter and exit animation
        // resources.
        activity.overridePendingTransition(2130968611, 2130968613);
      }
    });
    view = finder.findRequiredView(source, 2131886241, "field 'googleSsoButton' and method 'onClickGoogleSsoButton'");
    target.googleSsoButton = view;
    lambdaTarget.googleSsoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.google);
        GoogleApiHelper googleApiHelper = activity.googleApiHelper;
        // Signing out first makes the sign-in intent start without a cached account.
        googleApiHelper.signOut(activity);
        Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiHelper.apiClient);
        // onActivityResult matches 132 and fetches an OAuth token for the chosen account on a
        // background looper.
        activity.startActivityForResult(loginIntent, 132);
      }
    });
    view = finder.findRequiredView(source, 2131886242, "field 'facebookSsoButton' and method 'onClickFacebookSsoButton'");
    target.facebookSsoButton = view;
    lambdaTarget.facebookSsoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        final AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.facebook);
        FacebookApiHelper helper = activity.facebookApiHelper;
        // On success the Facebook token is sent to the server as an SSO login. On error, null
        // makes onSignInFailed show its default message.
        FacebookApiHelper.LoginResultHandler resultHandler = new FacebookApiHelper.LoginResultHandler() {
          @Override public final void onLoginSuccess(String accessToken) {
            activity.showProgressDialog();
            AccountHelper.loginWithSsoToken("facebook", accessToken, activity.loginOnly, activity);
          }

          @Override public final void onLoginError(String message) {
            activity.onSignInFailed(null);
          }
        };

        FacebookApiHelper.FacebookLoginResultCallback callback = new FacebookApiHelper.FacebookLoginResultCallback(helper, resultHandler);

        // The callback is registered on helper.callbackManager. It fires only because
        // onActivityResult forwards every result to that manager.
        LoginManager.getInstance().registerCallback(helper.callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, helper.readPermissions);
      }
    });
    view = finder.findRequiredView(source, 2131886243, "field 'twitterSsoButton' and method 'onClickTwitterSsoButton'");
    target.twitterSsoButton = view;
    lambdaTarget.twitterSsoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.twitter);
        // The Twitter button is hidden unless loginOnly is true, so when it can be tapped the flag
        // passed here is false. onActivityResult case 133 reads the existing-user extra from the
        // result.
        activity.startActivityForResult(SSOLoginActivity.createIntent(activity, "twitter", !activity.loginOnly), 133);
      }
    });
    view = finder.findRequiredView(source, 2131886244, "field 'weChatSsoButton' and method 'onClickWeChatSsoButton'");
    target.weChatSsoButton = view;
    lambdaTarget.weChatSsoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        final AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.wechat);

        Subscriber<String> subscriber = new SubscriberAdapter<String>() {
          @Override
          public void onNext(String code) {
            activity.showProgressDialog();
            AccountHelper.loginWithSsoToken("wechat", code, activity.loginOnly, activity);
          }

          @Override
          public void onError(Throwable error) {
            activity.onSignInFailed(null);
          }
        };


        // Auth codes are delivered on the main thread because the subscriber shows a dialog. The
        // subscription is stored so onDestroy can end it, and it is made before requestAuth so the
        // code is not emitted before anyone listens.
        Observable<String> observable =
                WeChatServiceManager.observeAuthCode().compose(BindTransformer.bindActivity(activity))
                .observeOn(AndroidSchedulers.mainThread());
        activity.weChatSubscription = observable.subscribe(subscriber);
        activity.weChatServiceManager.requestAuth();
      }
    });
    view = finder.findRequiredView(source, 2131886245, "field 'samsungSsoButton' and method 'onClickSamsungSsoButton'");
    target.samsungSsoButton = view;
    lambdaTarget.samsungSsoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        activity.launchingExternal = true;
        AccountSelectionActivity.logSignInTap(activity.loginOnly, AccountHelper.SignInMethod.samsung);
        // Samsung results return in two steps, codes 134 and then 135, both handled in
        // onActivityResult.
        SamsungHelper.requestSignIn(activity);
      }
    });
    view = finder.findRequiredView(source, 2131886246, "field 'usernameOrEmailEditText'");
    target.usernameOrEmailEditText = finder.castView(view, 2131886246, "field 'usernameOrEmailEditText'");
    view = finder.findRequiredView(source, 2131886247, "field 'fullNameEditText'");
    target.fullNameEditText = finder.castView(view, 2131886247, "field 'fullNameEditText'");
    view = finder.findRequiredView(source, 2131886248, "field 'passwordEditText'");
    target.passwordEditText = finder.castView(view, 2131886248, "field 'passwordEditText'");
    view = finder.findRequiredView(source, 2131886249, "field 'helpLinkTextView' and method 'onClickHelpLink'");
    target.helpLinkTextView = finder.castView(view, 2131886249, "field 'helpLinkTextView'");
    lambdaTarget.helpLinkTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        // The help URL comes from the server config. When it is null the tap does nothing. This
        // handler leaves launchingExternal unset, so leaving the screen for the article still logs
        // an exit.
        String helpUrl = FlipboardManager.sharedInstance.getConfigSettings().AccountHelpURLString;
        if (helpUrl != null) {
          FlipboardUtil.openArticleShare(activity, FlipboardManager.sharedInstance.buildFlapUrl(helpUrl), null);
        }
      }
    });
    view = finder.findRequiredView(source, 2131886250, "field 'nextButton' and method 'onClickNext'");
    target.nextButton = finder.castView(view, 2131886250, "field 'nextButton'");
    lambdaTarget.nextButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View clickedView) {
        AccountSelectionActivity activity = target;
        // The dialog stays up until onSignInSucceeded or onSignInFailed dismisses it.
        activity.showProgressDialog();

        // The login and name are trimmed but the password is not, so leading or trailing spaces in
        // a password are sent as typed.
        String usernameOrEmail = activity.usernameOrEmailEditText.getText().toString().trim();
        String fullName = activity.fullNameEditText.getText().toString().trim();
        String password = activity.passwordEditText.getText().toString();
        if (activity.loginOnly) {
          AccountHelper.loginWithCredentials(usernameOrEmail, password, activity);
        } else {
          // credentialDisplayName is set only when the form was filled from a Smart Lock hint.
          // Otherwise it is null.
          AccountHelper.createAccount(usernameOrEmail, password, fullName, activity.credentialDisplayName, activity);
        }
      }
    });
    // The colors are resolved against the source context's theme. maxFullNameLength bounds the
    // full-name validator added in onCreate.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.enabledTextColor = Utils.getColor(res, theme, 2131820874);
    target.disabledTextColor = Utils.getColor(res, theme, 2131820875);
    target.maxFullNameLength = res.getInteger(2131492883);
    return lambdaTarget;
  }

  /**
   * InnerUnbinder holds the activity and the nine views that received click listeners.
   */
  protected static class InnerUnbinder<T extends AccountSelectionActivity> implements Unbinder {
    private T target;

    View emailButton;
    View phoneButton;
    View googleSsoButton;
    View facebookSsoButton;
    View twitterSsoButton;
    View weChatSsoButton;
    View samsungSsoButton;
    View helpLinkTextView;
    View nextButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws because target is nulled at the end of the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // View fields are cleared so the activity no longer references the layout. The colors and
      // maxFullNameLength stay as they are.
      target.viewFlipper = null;
      target.titleTextView = null;
      target.subtitleTextView = null;
      target.emailButton = null;
      target.phoneButton = null;
      target.googleSsoButton = null;
      target.facebookSsoButton = null;
      target.twitterSsoButton = null;
      target.weChatSsoButton = null;
      target.samsungSsoButton = null;
      target.usernameOrEmailEditText = null;
      target.fullNameEditText = null;
      target.passwordEditText = null;
      target.helpLinkTextView = null;
      target.nextButton = null;

      // Listeners are removed because each one captures the activity. A view left with its
      // listener would keep the activity reachable.
      emailButton.setOnClickListener(null);
      emailButton = null;
      phoneButton.setOnClickListener(null);
      phoneButton = null;
      googleSsoButton.setOnClickListener(null);
      googleSsoButton = null;
      facebookSsoButton.setOnClickListener(null);
      facebookSsoButton = null;
      twitterSsoButton.setOnClickListener(null);
      twitterSsoButton = null;
      weChatSsoButton.setOnClickListener(null);
      weChatSsoButton = null;
      samsungSsoButton.setOnClickListener(null);
      samsungSsoButton = null;
      helpLinkTextView.setOnClickListener(null);
      helpLinkTextView = null;
      nextButton.setOnClickListener(null);
      nextButton = null;

      target = null;
    }
  }
}
