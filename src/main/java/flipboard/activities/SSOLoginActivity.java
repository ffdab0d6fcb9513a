/*
 * Runs a single-sign-on login, or account creation, in a WebView pointed at a server endpoint for
 * one service. It watches the page for a redirect that carries a JSON result. On success it logs
 * in with the returned user info and finishes with RESULT_OK and an existing-user flag. A cancel
 * code just finishes; any other failure shows an error dialog. The activity finishes early if the
 * service_id extra is missing or has no config. On tablets the window is sized from the config,
 * and the size is re-applied on configuration changes.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.DialogHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

public class SSOLoginActivity extends FlipboardActivity {
    private ConfigService serviceConfig;
    private boolean shouldCreateAccount;
    String serviceId;
    public static Log log = Log.forName("servicelogin");

    /**
     * Sets the two extras that onCreate reads; loginOrCreateAccount picks the connect endpoint
     * over the login one.
     */
    public static Intent createIntent(Context activity, String serviceId, boolean loginOrCreateAccount) {
        Intent intent = new Intent(activity, SSOLoginActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("should_create_account", loginOrCreateAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            this.serviceId = getIntent().getStringExtra("service_id");
            this.shouldCreateAccount = getIntent().getBooleanExtra("should_create_account", false);
            if (this.serviceId == null) {
                finish();
                return;
            }
            this.serviceConfig = this.flipboardManager.getConfigService(String.valueOf(this.serviceId));
            if (this.serviceConfig == null) {
                Log.mainLog.error("No service config in LoginActvity for service=%s", this.serviceId);
                finish();
                return;
            }
            final SSOLoginActivity activity = this;
            final ConfigService serviceConfig = this.serviceConfig;
            // Tablets use a wrap-content window sized from the service config. Phones fill the
            // screen.
            if (FlipboardApplication.instance.isTablet) {
                setContentView(R.layout.login_activity_sso_tablet);
                getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                applyLoginPageSize();
            } else {
                setContentView(R.layout.login_activity_sso);
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            this.gesturesEnabled = false;
            User user = this.flipboardManager.currentUser;
            String url = this.shouldCreateAccount ? "/v1/flipboard/connectWithSSO" : "/v1/flipboard/loginWithSSO";
            // Builds the full request URL from the chosen path, the current user and the service
            // id.
            url = FlipboardManager.sharedInstance.buildUrl(url, user, "service", this.serviceId);
            log.info("login: %s -> %s", serviceConfig.id, url);
            WebView webView = (WebView) findViewById(R.id.service_login_web_view);
            WebSettings settings = webView.getSettings();
            // No saved passwords, no cache and cleared cookies, so each login starts without a
            // previous web session.
            settings.setSavePassword(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // While the activity is not resumed, every navigation is cancelled by
                    // returning true.
                    if (!activity.resumed) {
                        return true;
                    }
                    log.info("loading: %s", url);
                    DialogHandler.showLoadingDialog(activity);
                    // The login page reports its result as URL-encoded JSON after this prefix
                    if (url.startsWith("flipboard://yoyo?json=")) {
                        // 22 is the length of the prefix checked above; the rest of the URL is
                        // URL-decoded and parsed as UserInfo.
                        UserInfo userInfo = JsonSerializationWrapper.fromJson(HttpUtil.urlDecode(url.substring(22)), UserInfo.class);
                        if (userInfo.success) {
                            final UserInfo loginInfo = userInfo.get();
                            FlipboardManager.sharedInstance.loginWithUserInfo(loginInfo, new Observer() {
                                @Override
                                public final void onNotify(Object details, Object newState, Object previousState) {
                                    // The result is set and the activity finished on the main
                                    // thread, whichever thread the login observer is called on.
                                    activity.flipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.flipboardManager.clearFirstLaunch();
                                            activity.setResult(RESULT_OK, new Intent().putExtra("result_data_is_existing_user", loginInfo.hasToc));
                                            activity.finish();
                                        }
                                    });
                                }
                            });
                        } else if (userInfo.errorcode == 1103) {
                            log.info("%s: login was canceled: %s", serviceConfig.id, userInfo);
                            activity.finish();
                        } else {
                            // The message comes from the server's displaymessage if present,
                            // otherwise from the 1102 string, and otherwise from the network-error
                            // string.
                            String message;
                            if (userInfo.displaymessage != null) {
                                message = userInfo.displaymessage;
                            } else if (userInfo.errorcode == 1102) {
                                message = activity.getResources().getString(R.string.sso_login_error_message_not_account_with_user_email);
                            } else {
                                message = activity.getResources().getString(R.string.sso_login_error_message_network_error);
                            }
                            DialogHandler.showErrorDialog(activity, activity.getString(R.string.sso_login_error_message_title), message, true);
                        }
                        return true;
                    } else if (!url.startsWith("market:")) {
                        // Returning false lets the WebView load ordinary URLs itself; market:
                        // links are instead handed to a VIEW intent.
                        return false;
                    } else {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    }
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                    log.info("page start: %s", url);
                    if (activity.resumed) {
                        NetworkManager.instance.logWebRequest(url);
                    }
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    log.info("page end: %s", url);
                    if (activity.resumed) {
                        // Closes the loading dialog shown before loadUrl or in
                        // shouldOverrideUrlLoading once a page is done.
                        DialogHandler.dismissDialog(activity, "loading");
                    }
                }
            });
            DialogHandler.showLoadingDialog(this);
            webView.loadUrl(url);
        }
    }

    @Override
    protected final void onBackHandled() {
        // Leaves with a stay-in-place exit animation.
        overridePendingTransition(0, R.anim.flipboard_stay_in_place);
    }

    /**
     * Acts only when the config sets a portrait width or height above 0. Orientation 1 is
     * portrait; otherwise the landscape values apply. A zero dimension becomes WRAP_CONTENT, and
     * others are converted from dp to pixels: 400 dp at density 2.0 gives 800 px.
     */
    private void applyLoginPageSize() {
        int widthDp;
        int heightDp;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (this.serviceConfig.loginPageTabletPortraitWidth > 0 || this.serviceConfig.loginPageTabletPortraitHeight > 0) {
            if (getResources().getConfiguration().orientation == 1) {
                widthDp = this.serviceConfig.loginPageTabletPortraitWidth;
                heightDp = this.serviceConfig.loginPageTabletPortraitHeight;
            } else {
                widthDp = this.serviceConfig.loginPageTabletLandscapeWidth;
                heightDp = this.serviceConfig.loginPageTabletLandscapeHeight;
            }
            // The size is applied to the first child of the content root, not to the window.
            ViewGroup.LayoutParams lp = ((ViewGroup) getContentRootView()).getChildAt(0).getLayoutParams();
            if (widthDp == 0) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) widthDp, dm);
            }
            if (heightDp == 0) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) heightDp, dm);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation swaps between the portrait and landscape sizes, so the size is computed again.
        applyLoginPageSize();
    }

    @Override
    public final String getCurrentScreenName() {
        return "login_sso";
    }
}
