/*
 * Starts an account sign-in flow through another installed app and reads the extras it returns.
 * isSupported checks that the sign-in package is installed before either request is sent.
 * requestSignIn opens the account view with request code 134, and isSignInAcknowledged reads its
 * result. requestOAuthCode asks for an access token with request code 135, and getCode and
 * getState read that result. The helpers only build intents and read extras, so the activity's
 * onActivityResult must pass the returned Intent to the matching reader.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.toolbox.AndroidUtil;

public class SamsungHelper {
    public static boolean isSupported(Context c) {
        return AndroidUtil.isPackageInstalled(c, "com.osp.app.signin");
    }

    /**
     * The result arrives in onActivityResult with request code 135. The "additional" names ask for
     * those extras in the returned intent, which getState reads.
     */
    public static void requestOAuthCode(Activity activity) {
        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";
        String[] additionalParams = {
                "api_server_url",
                "auth_server_url",
                "login_id",
                "login_id_type",
        };

        Intent intentReqAccess = new Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
        intentReqAccess.putExtra("client_id", clientId);
        intentReqAccess.putExtra("client_secret", clientSecret);
        intentReqAccess.putExtra("additional", additionalParams);

        activity.startActivityForResult(intentReqAccess, 135);
    }

    public static String getCode(Intent intent) {
        String accessToken = null;

        // A null result intent gives a null token rather than an exception.
        if (intent != null) {
            accessToken = intent.getStringExtra("access_token");
        }

        return accessToken;
    }

    public static String getState(Intent intent) {
        String apiUrl = null;

        if (intent == null) {
            return null;
        }

        apiUrl = intent.getStringExtra("api_server_url");
        if (apiUrl != null && !apiUrl.startsWith("http")) {
            apiUrl = "https://" + apiUrl;
        }

        return apiUrl;
    }

    /**
     * The result arrives with request code 134 and is checked by isSignInAcknowledged.
     */
    public static void requestSignIn(Activity activity) {
        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";

        Intent intent = new Intent();
        // Targets an explicit activity class inside the same package that isSupported checks, so
        // the request only resolves when that package is installed.
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");

        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER");
        intent.putExtra("OSP_VER", "OSP_02");

        activity.startActivityForResult(intent, 134);
    }

    public static boolean isSignInAcknowledged(Intent data) {
        if (data != null) {
            // A missing extra counts as not acknowledged, the same as a null intent.
            return data.getBooleanExtra("is_agree_to_disclaimer", false);
        }

        return false;
    }
}
