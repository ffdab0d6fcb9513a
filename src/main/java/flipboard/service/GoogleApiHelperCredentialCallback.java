/*
 * Handles the outcome of a saved-credential lookup for one helper and activity. A found credential
 * is emitted on credentialResults. A missing one falls back to the hint picker, without the
 * add-account button, under hintRequestCode.
 */
package flipboard.service;

import android.app.Activity;
import android.util.Pair;

import flipboard.util.AccountHelper;

public class GoogleApiHelperCredentialCallback implements GoogleApiHelper.CredentialResultCallback {
    final Activity activity;
    final GoogleApiHelper helper;

    public GoogleApiHelperCredentialCallback(GoogleApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onCredential(AccountHelper.UserCredential userCredential) {
        this.helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.credential, userCredential));
    }

    @Override
    public final void onNoCredential() {
        // The (signInHints, null) event is sent only when the picker could not be started. A
        // started picker reports back through the activity result instead.
        if (!this.helper.requestCredentialHints(this.activity, false, this.helper.hintRequestCode)) {
            this.helper.credentialResults.onNext(new Pair<>(GoogleApiHelper.CredentialResultType.signInHints, null));
        }
    }
}
