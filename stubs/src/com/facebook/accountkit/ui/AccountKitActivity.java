// Stand-in for Facebook Account Kit (account-kit-sdk, com.facebook.accountkit.ui): the phone number
// login screen. It returns at once, under "account_kit_log_in_result", the token a test handed over
// with AccountKit.handOver (RESULT_OK) or a cancel (RESULT_CANCELED).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public enum ResponseType {
        TOKEN
    }

    public enum TitleType {
        APP_NAME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitLoginResult result = AccountKit.logIn();
        setResult(result.wasCancelled() ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("account_kit_log_in_result", result));
        finish();
    }
}
