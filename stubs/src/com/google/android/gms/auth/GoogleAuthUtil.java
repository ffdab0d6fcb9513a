// Stand-in for Google sign-in (play-services-auth, com.google.android.gms.auth): OAuth tokens for a
// Google account. The only token there is belongs to the account a test handed over with
// GoogleSignInApi.handOver; for any other account the user has not agreed to give one.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = Auth.GoogleSignInApi.getSignInResultFromIntent(null).getSignInAccount();
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("UserCancelled");
        }
        return account.getIdToken();
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
