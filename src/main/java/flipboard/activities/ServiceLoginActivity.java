package flipboard.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.app.R;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.UserInfo;
import flipboard.service.DialogHandler;
import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;

/**
 * Connects the service named by the "service" extra to the current user. The service's sign-in
 * runs on the server's page (connectWithSSO), which reports its result as URL-encoded JSON behind
 * APP://yoyo?json=. On success the user's accounts are updated, the result is RESULT_OK and, unless
 * viewSectionAfterSuccess is false, the service's section opens. A cancel closes the screen.
 */
public class ServiceLoginActivity extends FlipboardActivity {
    String serviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceId = getIntent().getStringExtra("service");
        if (serviceId == null || flipboardManager.getConfigService(serviceId) == null) {
            finish();
            return;
        }
        setContentView(R.layout.login_activity_sso);
        WebView webView = (WebView) findViewById(R.id.service_login_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("flipboard://yoyo?json=")) {
                    return false;
                }
                onLoginResult(JsonSerializationWrapper.fromJson(HttpUtil.urlDecode(url.substring(22)), UserInfo.class));
                return true;
            }
        });
        webView.loadUrl(flipboardManager.buildUrl("/v1/flipboard/connectWithSSO", flipboardManager.currentUser, "service", serviceId,
                "token", getIntent().getStringExtra("extra_query_parameter_token")));
    }

    final void onLoginResult(UserInfo result) {
        if (result != null && result.success) {
            UserInfo userInfo = result.get();
            flipboardManager.currentUser.syncAccounts(userInfo.myServices, userInfo.myReadLaterServices);
            setResult(RESULT_OK);
            if (getIntent().getBooleanExtra("viewSectionAfterSuccess", true)) {
                startActivity(ActivityUtil.createSectionIntent(this, serviceId, getIntent().getStringExtra("extra_usage_login_opened_from")));
            }
            finish();
        } else if (result == null || result.errorcode != 1103) {
            String message = result != null && result.displaymessage != null ? result.displaymessage : getString(R.string.sso_login_error_message_network_error);
            DialogHandler.showErrorDialog(this, getString(R.string.sso_login_error_message_title), message, true);
        } else {
            finish();
        }
    }

    @Override
    public final String getCurrentScreenName() {
        return "service_login";
    }
}
