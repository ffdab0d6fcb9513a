// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit). The phone number
// login (AccountKitActivity) gives the token a test handed over with handOver, else it is cancelled
// as by the user; a token given stays current until logOut.
package com.facebook.accountkit;

import android.content.Context;

public final class AccountKit {
    private static String handedToken;
    private static AccessToken current;

    private AccountKit() {
    }

    /** For tests: the token the user's phone number login gives from now on; null takes it back. */
    public static void handOver(String token) {
        handedToken = token;
    }

    public static void initialize(Context context) {
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void logOut() {
        current = null;
    }

    /** The outcome of one run of the login screen. */
    public static AccountKitLoginResult logIn() {
        AccountKitLoginResult result = new AccountKitLoginResult(handedToken);
        current = result.getAccessToken();
        return result;
    }
}
