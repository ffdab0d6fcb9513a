/*
 * Shows a feed item's source page in a full-size WebView and keeps the surrounding views in step
 * with it. The constructors inflate the layout, then setupWebView configures the WebView and
 * attaches two clients: a chrome client that animates the progress bar, and a web client that
 * shows or hides the loading indicator as pages start, finish or fail. When a service prompt was
 * kept during inflation, this view also receives the WebView's touch-scroll callbacks and slides
 * the prompt away or back. goBack throttles back navigation, and detaching from the window stops
 * any load in progress.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.ServicePromptView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

/**
 * This is the view that has a full-sized webview in it.
 */
public class WebDetailView extends InflateableDetailView implements FLWebView.TouchListener {
    public static final Log log = Log.forName("webdetailview");
    /**
     * Read once when the class loads. getLayoutId uses it to choose the layout, and onInflated
     * uses it to decide whether a toolbar exists.
     */
    private static final boolean useTabletLayout = FlipboardApplication.instance.isTablet;

    public FLWebView webView;
    ProgressBar progressBar;
    View tabletLoadingView;

    public FLToolbar toolbar;
    public Button actionButton;

    ServicePromptView servicePromptView;
    /**
     * True while a slide of the prompt runs, so onTouchScroll starts no second slide until the
     * first one ends.
     */
    boolean servicePromptAnimating;

    /**
     * Uptime in milliseconds of the last accepted goBack call, used to ignore calls less than 400
     * ms apart.
     */
    private long lastGoBackTime;
    final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;

    /**
     * Builds the view without a feed item and sets up the web view at once; nothing is loaded
     * until loadSourceUrl is called.
     */
    public WebDetailView(Activity context) {
        super(context, null);
        inflateLayout();
        setupWebView();
    }

    public WebDetailView(DetailActivity context, FeedItem feedItem) {
        super(context, feedItem);
        inflateLayout();
        DetailActivity.setupSocialBar(this, feedItem, context);

        // Status items and items without a source URL get no web view setup, which leaves webView
        // null; goBack and onDetachedFromWindow check for that.
        if (!feedItem.isStatus() && feedItem.sourceURL != null) {
            setupWebView();
            loadSourceUrl(feedItem.sourceURL);
        }
    }

    private void setupWebView() {
        Activity context = (Activity) getContext();
        webView = (FLWebView) findViewById(R.id.web_view);

        // configure webview settings
        WebSettings webSettings = webView.getSettings();
        // Pinch zoom stays on while the on-screen zoom buttons are hidden, and overview mode with
        // a wide viewport starts pages zoomed out to fit their width.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        tabletLoadingView = findViewById(R.id.flipping_webpage_loading_panel);
        progressBar = (ProgressBar) findViewById(R.id.flipboard_navigation_bar_progress);

        // do a nice progress bar animation
        if (progressBar != null) {
            // The chrome client is attached only when the layout has a progress bar; it drives the
            // bar from the WebView's progress reports, which run from 0 to 100.
            webView.setWebChromeClient(new FLWebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progress < 100) {
                        // A bar that the previous fade-out left GONE also still has alpha 0, so
                        // alpha is restored before the bar is shown again.
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setAlpha(1.0f);
                            progressBar.setVisibility(View.VISIBLE);
                            toolbar.setDividerEnabled(false);
                        }
                    }

                    // Each report animates the bar linearly from its current value to the new one
                    // over 200 ms instead of jumping; for example, a report of 70 after 40 moves
                    // the bar from 40 to 70 in that time.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    animation.setDuration(200);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();

                    if (progress == 100) {
                        toolbar.setDividerEnabled(true);
                        // At 100 the bar fades out over 500 ms, then is hidden and reset to 0, so
                        // the next load animates up from empty.
                        ViewCompat.animate(progressBar).setDuration(500L).alpha(0.0f).withLayer().withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                progressBar.setProgress(0);
                            }
                        }).start();
                    }
                }
            });
        }

        // configure web view client; logging here goes through the client's own log
        webView.setWebViewClient(new FLWebViewClient(context, feedItem) {
            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            // A finished page and a load error both hide the indicator, so a failed load does not
            // leave it on screen.
            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page finished %s", url);
                super.onPageFinished(view, url);

                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }
        });

        // add a touch listener to handle the service prompt bar
        if (servicePromptView != null) {
            // servicePromptView is set only in onInflated, so the touch listener is added only
            // when a prompt was kept by the time this runs.
            webView.setTouchListener(this);
        }
    }

    /**
     * Picks the tablet loading panel or the progress bar by device type and shows it, fading it in
     * only when flipping is enabled. A view that is already visible is left alone, so repeated
     * page starts do not restart the fade.
     */
    final void showLoadingIndicator() {
        FlipboardUtil.checkUiThread("WebDetailView:showLoadingIndicator");
        View loadingView = (FlipboardApplication.instance.isTablet) ? tabletLoadingView : progressBar;
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            if (isFlippingEnabled()) {
                loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            loadingView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides whichever loading view showLoadingIndicator would show. The visibility check runs on
     * the calling thread and the rest on the main thread. With flipping enabled, the view fades
     * out and is set GONE after the fade's duration; otherwise the duration stays 0 and the view
     * is set GONE with no delay.
     */
    final void hideLoadingIndicator() {
        final View loadingView = (FlipboardApplication.instance.isTablet) ? tabletLoadingView : progressBar;
        if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
            flipboardManager.runOnMainThread(new Runnable() {
                public void run() {
                    int duration = 0;
                    if (isFlippingEnabled()) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        loadingView.startAnimation(animation);
                        duration = (int) animation.getDuration();
                    }
                    flipboardManager.postDelayedAfter(duration, new Runnable() {
                        public void run() {
                            loadingView.setVisibility(GONE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Needs setupWebView to have run first, since it calls webView directly.
     */
    public final void loadSourceUrl(String urlStr) {
        WebDetailView.log.debug("load url in webdetailView %s", urlStr);

        webView.loadUrl(urlStr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any page still loading once the view leaves the window; webView is null when the
        // second constructor skipped setup.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    protected int getLayoutId() {
        return useTabletLayout ? R.layout.box_web_detail_tablet : R.layout.box_web_detail;
    }

    @Override
    protected final void onInflated() {
        // Only the phone layout has a toolbar, and it gets the navigation background colour here.
        if (!useTabletLayout) {
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getContext().getResources().getColor(R.color.flipboard_navigation_background_color));
        }

        ServicePromptView spv = (ServicePromptView) findViewById(R.id.service_prompt);
        if (spv != null && feedItem != null) {
            // The prompt is kept only when updatePrompt returns true for the item's content
            // service; otherwise servicePromptView stays null and the prompt never slides with
            // scrolling.
            if (spv.updatePrompt(feedItem.contentService, false)) {
                servicePromptView = spv;
            }
        }
    }

    /**
     * Navigates the web view back one page and returns true only when that happened. Calls are
     * ignored while a touch is active or within 400 ms of the last accepted call: with calls at
     * uptime 1000 and 1300, the second is dropped because 300 < 400. The time is recorded even
     * when the web view has no history, which still starts the 400 ms wait.
     */
    public final boolean goBack() {
        boolean result = false;
        long eventTime = SystemClock.uptimeMillis();
        if (!flipboardManager.isTouchActive() && eventTime - lastGoBackTime >= 400) {
            lastGoBackTime = eventTime;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On regaining focus, the prompt is hidden and no longer slid with the scroll if the user
        // has a premium account for a server-configured subscription service.
        if (hasFocus && servicePromptView != null && feedItem != null) {
            ServicePromptView promptView = servicePromptView;
            String service = feedItem.contentService;
            if (service != null) {
                ConfigService configService = FlipboardManager.sharedInstance.getConfigService(service);
                Account account = FlipboardManager.sharedInstance.currentUser.getAccount(service);
                if (configService.fromServer && configService.isSubscriptionService && account != null && account.isPremium()) {
                    promptView.setVisibility(View.GONE);
                    servicePromptView = null;
                }
            }
        }
    }

    public FLWebView getWebView() {
        return webView;
    }

    // Slide the prompt in and out with the webview scroll
    @Override
    public final void onTouchScroll(final FLWebView view, final float t, final float l) {
        // Only scrolls of this view's own web view move the prompt, and only while a prompt is
        // kept.
        if (view == webView && servicePromptView != null) {
            // A negative t hides the prompt. The web view slides up by the prompt's measured
            // height over 300 ms, and fill-after holds it there. After 300 ms the prompt is set
            // GONE, the flag is reset and the web view's animation is cleared.
            if (!servicePromptAnimating && servicePromptView.getVisibility() == VISIBLE && t < 0) {
                servicePromptAnimating = true;
                final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -servicePromptView.getMeasuredHeight());
                animation.setDuration(300);
                animation.setFillAfter(true);
                view.startAnimation(animation);
                flipboardManager.postDelayedAfter(300, new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because onWindowFocusChanged can clear the field during
                        // the 300 ms wait.
                        if (servicePromptView != null) {
                            servicePromptView.setVisibility(GONE);
                        }
                        servicePromptAnimating = false;
                        view.clearAnimation();
                    }
                });
            } else if (!servicePromptAnimating && servicePromptView.getVisibility() != VISIBLE && t > 150 && l == 0 && view.getScrollY() == 0) {
                // The prompt comes back only when t exceeds 150 while l is 0 and the web view is
                // scrolled to the top. The prompt is made visible, the web view slides down from
                // one prompt height above into place over 300 ms, and the flag clears when that
                // animation ends.
                servicePromptAnimating = true;
                servicePromptView.setVisibility(VISIBLE);
                final TranslateAnimation animation = new TranslateAnimation(0, 0, -servicePromptView.getMeasuredHeight(), 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        servicePromptAnimating = false;
                    }
                });
                view.setAnimation(animation);
            }
        }
    }
}
