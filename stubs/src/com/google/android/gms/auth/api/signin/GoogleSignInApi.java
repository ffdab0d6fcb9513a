// Stand-in for Google sign-in (play-services-auth, com.google.android.gms.auth.api.signin). The
// sign-in screen is an activity that nothing answers but a test; its outcome is the account a test
// handed over with handOver, else what a user who cancels gets (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    private static GoogleSignInAccount account;

    /** For tests: the Google account (and its OAuth token) the user signs in with; null takes it back. */
    public static void handOver(String email, String token) {
        account = email == null ? null : new GoogleSignInAccount(email, token);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount signedIn = account;
        return new GoogleSignInResult(signedIn, new Status(signedIn != null ? 0 : 12501));
    }

    /** Signing out forgets nothing a test handed over. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
