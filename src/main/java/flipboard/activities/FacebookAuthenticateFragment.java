package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import flipboard.service.FacebookApiHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceReloginObserver;
import flipboard.toolbox.JavaUtil;
import flipboard.util.AccountHelper;

/**
 * Signs in to Facebook again, over the screen whose request Facebook refused, with the publish
 * permissions of the config, and connects the new token to the account. When that fails or is
 * cancelled, reloginObserver hears the original refusal. Either way the fragment then goes away.
 */
public class FacebookAuthenticateFragment extends FlipboardFragment implements FacebookApiHelper.LoginResultHandler, AccountHelper.LoginResultListener {
    public enum FragmentAction {
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    public ServiceReloginObserver reloginObserver;
    public String errorMessage;
    final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookApiHelper.FacebookLoginResultCallback(null, this));
        String permissions = FlipboardManager.sharedInstance.getConfigSettings().FacebookSingleSignOnPublishPermissions;
        LoginManager.getInstance().logInWithPublishPermissions(this, JavaUtil.asList(permissions.split(",")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginSuccess(String accessToken) {
        AccountHelper.loginWithSsoToken("facebook", accessToken, false, this);
    }

    @Override
    public void onLoginError(String message) {
        onSignInFailed(message);
    }

    @Override
    public void onSignInSucceeded(AccountHelper.SignInMethod signInMethod, boolean isNewUser, AccountHelper.UserCredential credential) {
        close();
    }

    @Override
    public void onSignInFailed(String message) {
        if (reloginObserver != null) {
            reloginObserver.notifyFailure(errorMessage);
        }
        close();
    }

    final void close() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
