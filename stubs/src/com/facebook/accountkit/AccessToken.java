// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit): the token of a phone
// number login.
package com.facebook.accountkit;

public final class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
