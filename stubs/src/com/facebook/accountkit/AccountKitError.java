// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit): a failed login. The
// stand-in never fails this way.
package com.facebook.accountkit;

public final class AccountKitError {
    private AccountKitError() {
    }
}
