// Stand-in for Google sign-in (play-services-auth, com.google.android.gms.auth): a failure to get a
// token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
