// Stand-in for Smart Lock for Passwords (play-services-auth,
// com.google.android.gms.auth.api.credentials): an ID token of a credential. Stand-in credentials
// carry none.
package com.google.android.gms.auth.api.credentials;

public final class IdToken {
    private final String idToken;

    private IdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
