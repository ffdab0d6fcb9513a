// Stand-in for Facebook login (facebook-common, com.facebook.login). The login screen is an activity
// (request code 64206) that nothing answers but a test; when its result reaches the CallbackManager,
// the callback gets the token a test handed over with handOver if the result is OK, else it hears
// that the user cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public final class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();
    private static String token;

    private LoginManager() {
    }

    /** For tests: the Facebook token the user's login gives from now on; null takes it back. */
    public static void handOver(String accessToken) {
        token = accessToken;
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(token)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.login.LOGIN"), REQUEST_CODE);
    }

    public void logInWithPublishPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent("com.facebook.login.LOGIN"), REQUEST_CODE);
    }
}
