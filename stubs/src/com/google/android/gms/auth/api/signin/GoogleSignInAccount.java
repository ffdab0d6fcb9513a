// Stand-in for Google sign-in (play-services-auth, com.google.android.gms.auth.api.signin): the
// signed-in account, with the token GoogleAuthUtil gives for it.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
