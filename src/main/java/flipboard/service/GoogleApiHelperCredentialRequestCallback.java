/*
 * Handles the result of a saved-credential request. On success the credential becomes a
 * UserCredential, using its first ID token when there is one, and is passed to the wrapped
 * callback. A status code of 6 starts the status's resolution under the given request code, so the
 * outcome arrives later at the activity. Any other failure, or a resolution that cannot be
 * launched, calls onNoCredential.
 */
package flipboard.service;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import flipboard.util.AccountHelper;

public class GoogleApiHelperCredentialRequestCallback implements ResultCallback {
    final GoogleApiHelper.CredentialResultCallback callback;
    final Activity activity;
    final GoogleApiHelper helper;
    final int requestCode;

    public GoogleApiHelperCredentialRequestCallback(GoogleApiHelper helper, GoogleApiHelper.CredentialResultCallback callback, Activity activity, int requestCode) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(Result result) {
        // The cast requires this callback to be set only on a credential request's pending result;
        // any other Result type throws ClassCastException.
        CredentialRequestResult credentialRequestResult = (CredentialRequestResult) result;
        if (credentialRequestResult.getStatus().isSuccess()) {
            Credential credential = credentialRequestResult.getCredential();
            this.callback.onCredential(new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), credential.getIdTokens().isEmpty() ? null : credential.getIdTokens().get(0).getIdToken(), true));
            return;
        }
        Status status = credentialRequestResult.getStatus();
        if (status.getStatusCode() == 6) {
            try {
                // Returning here keeps onNoCredential from firing while the resolution UI is up. A
                // SendIntentException falls through to it instead.
                status.startResolutionForResult(this.activity, this.requestCode);
                return;
            } catch (IntentSender.SendIntentException e) {
            }
        }
        this.callback.onNoCredential();
    }
}
