// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit): what the login
// screen returns, a token or a cancel.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    private final String token;

    AccountKitLoginResult(String token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token == null ? null : new AccessToken(token);
    }

    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return token == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel source) {
            return new AccountKitLoginResult(source.readString());
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
