/*
 * Sets up Facebook login through the SDK: read permissions come from a comma-separated config
 * setting and a callback manager is created per helper. FacebookLoginResultCallback forwards each
 * SDK outcome to a LoginResultHandler, turning success into the token string and both cancel and
 * error into onLoginError.
 */
package flipboard.service;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import flipboard.toolbox.JavaUtil;

import java.util.List;

public class FacebookApiHelper{

    public CallbackManager callbackManager;
    public final List<String> readPermissions;

    public FacebookApiHelper(){
        // Split on commas only, so spaces around names are kept.
        String[] rawReadPermissions = FlipboardManager.instance.getConfigSettings().FacebookSingleSignOnReadPermissions.split(",");
        this.readPermissions = JavaUtil.asList(rawReadPermissions);
        callbackManager = CallbackManager.Factory.create();
    }

    public interface LoginResultHandler {
        void onLoginSuccess(String accessToken);

        void onLoginError(String message);
    }

    /** Hands the SDK's login outcome to the handler; a cancel is an error with no message. */
    public static class FacebookLoginResultCallback implements FacebookCallback<LoginResult> {
        final LoginResultHandler handler;

        public FacebookLoginResultCallback(FacebookApiHelper helper, LoginResultHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onSuccess(LoginResult result) {
            // Only the token string is passed on.
            handler.onLoginSuccess(result.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            handler.onLoginError(null);
        }

        @Override
        public void onError(FacebookException error) {
            handler.onLoginError(error.getMessage());
        }
    }
}
