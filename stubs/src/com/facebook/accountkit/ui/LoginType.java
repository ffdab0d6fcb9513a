// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit.ui): how the user
// logs in.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
