/*
 * Sets up the Account Kit SDK with the application context and holds a fixed request code and a
 * subject for publishing tokens. A static helper pulls the access token string from a login result
 * intent.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

import rx.subjects.PublishSubject;

public class AccountKitApiHelper {
    /**
     * A PublishSubject delivers only to observers subscribed at the time of emission.
     */
    public final PublishSubject<String> tokenSubject = PublishSubject.create();
    public final int requestCode;

    public AccountKitApiHelper(Context context) {
        AccountKit.initialize(context.getApplicationContext());
        requestCode = 131;
    }

    /**
     * Returns null when there is no intent or no result, the login was cancelled, or the result
     * carries an error.
     */
    public static String getTokenFromResult(Intent intent) {
        if (intent == null) {
            return null;
        }

        final AccountKitLoginResult loginResult = intent.getParcelableExtra("account_kit_log_in_result");

        // A token is read only from a result that has no error and was not cancelled.
        if (loginResult != null && loginResult.getError() == null && !loginResult.wasCancelled()) {
            AccessToken accessToken = loginResult.getAccessToken();
            if (accessToken != null) {
                return accessToken.getToken();
            }
        }
        return null;
    }
}
