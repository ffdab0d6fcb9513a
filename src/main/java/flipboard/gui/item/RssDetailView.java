/*
 * Shows an RSS item's article in a web view by fetching an HTML template as a watched remote file,
 * filling the template's placeholders from the feed item and loading the result. The constructor
 * inflates the layout, which assigns webView through onInflated, and shows a loading indicator. It
 * then installs a WebViewClient that sends clicked links and bridge actions to activities, plus a
 * chrome client that hosts fullscreen video in a dialog fragment, and only then starts watching
 * the template URL. onLoad expands the template on a thread pool with the static automaton built
 * from templateRegex and loads the page. onError and onMaintenance open the source URL outside the
 * app instead and finish the activity.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.app.R;

import flipboard.activities.DetailActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLVideoDialogFragment;
import flipboard.model.FeedItem;
import flipboard.regex.Regex;
import flipboard.regex.Tokenizer;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;
import flipboard.util.TimeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;

public class RssDetailView extends InflateableDetailView implements RemoteWatchedFile.Observer {
    /**
     * Must be set before inflateLayout runs, because getLayoutId reads it to pick the layout.
     */
    boolean isTablet;
    FlipboardManager flipboardManager = FlipboardManager.sharedInstance;

    /**
     * Handle on the remote template; this view stays its observer until a load, an error,
     * maintenance or detaching removes it.
     */
    RemoteWatchedFile watchedFile;
    private FLBusyView loadingView;
    private View tabletLoadingView;
    FLWebView webView;

    DetailActivity activity;

    /**
     * Created on the first fullscreen video request and reused for later ones.
     */
    FLVideoDialogFragment videoFragment;
    /**
     * Set once the first <head> token is rewritten and never cleared, so later <head> tokens,
     * including those in later expansions by this view, are copied through unchanged.
     */
    private boolean headInjected;

    public RssDetailView(final DetailActivity activity, FeedItem feedItem) {
        super(activity, feedItem);
        this.isTablet = FlipboardApplication.instance.isTablet;
        this.activity = activity;

        // Runs onInflated, which assigns webView; every webView call below depends on this coming
        // first.
        inflateLayout();
        DetailActivity.setupSocialBar(this, feedItem, activity);

        // A template URL stored in the settings preferences under override_rss_html takes
        // precedence over the configured one.
        final String templateUrl =
                activity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
                        .getString("override_rss_html",
                                flipboardManager.getConfigSettings().FeedTemplateHTMLURLString);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // find the loading view
        loadingView = (FLBusyView) findViewById(R.id.loading);
        tabletLoadingView = findViewById(R.id.article_loading_progress);

        // show the loading indicator until the page has finished loading
        FlipboardUtil.checkUiThread("RSSDetailView:showLoadingIndicator");
        View indicator;
        if (FlipboardApplication.instance.isTablet) {
            indicator = tabletLoadingView;
        } else {
            indicator = loadingView;
        }
        if (indicator != null && indicator.getVisibility() != View.VISIBLE) {
            // While the view has no parent, isFlippingEnabled returns true, so the fade-in plays;
            // the indicator is only touched if it isn't already visible.
            if (isFlippingEnabled()) {
                indicator.startAnimation(AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_in));
            }
            indicator.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new FLWebViewClient(activity, feedItem) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returning true keeps the web view from navigating on its own. Links the
                // base client doesn't handle have the /%23 escaping that expandTemplate applies to
                // sourceURL turned back into /#. They then go to an external app when one can take
                // the intent, and otherwise to the in-app article share screen.
                if (!super.shouldOverrideUrlLoading(view, url)) {

                    // Fix bad URL
                    url = url.replaceAll("/%23", "/#");

                    // open the link in an external app if one can handle it, otherwise inside the app
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (AndroidUtil.canHandleIntent(context, intent)) {
                        activity.startActivity(intent);
                    } else {
                        FlipboardUtil.openArticleShare(activity, url, feedItem.sectionID);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load also ends the loading state, so the indicator does not stay up.
                hideLoadingIndicator();
                if (log.enabled) {
                    log.log(Log.Level.ERROR, "error received %s - %s - %s", errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingIndicator();
            }

            @Override
            protected final boolean onFlipmagAction(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
                if (!super.onFlipmagAction(url, uri, webView)) {
                    if (url.startsWith("//showHTML")) {
                        Intent intent = ActivityUtil.createDetailIntent(activity, null, null, true, false, "detail");
                        // Searches for an encoded src=" inside the URL; 9 is the length of
                        // src%3D%22, so srcStart + 9 is the first character of the image address,
                        // and srcEnd is the next encoded quote followed by an encoded space. For
                        // example, ...%3Cimg%20src%3D%22a.jpg%22%20... yields a.jpg, which is
                        // URL-decoded before being passed on.
                        int srcStart = url.indexOf("src%3D%22");
                        int srcEnd = srcStart < 0 ? -1 : url.indexOf("%22%20", srcStart + 9);
                        // Without an encoded <img tag or a closing quote, the URL minus its
                        // showHTML prefix is passed on as HTML to show, instead of an image.
                        if (url.contains("%3Cimg") && srcEnd >= 0) {
                            String imageUrl = url.substring(srcStart + 9, srcEnd);
                            intent.putExtra("detail_image_url", HttpUtil.urlDecode(imageUrl));
                            activity.startActivity(intent);
                            activity.overridePendingTransition(2130968595, 2130968596);
                        } else {
                            url = url.replace("//showHTML?url=", "");
                            intent.putExtra("flipmag_show_html", url);
                            activity.startActivity(intent);
                        }

                    } else if (url.startsWith("//showImage")) {
                        String imageUrl;
                        // A parsed Uri gives the url query parameter directly; otherwise the
                        // prefix is stripped and the rest decoded as UTF-8, which may throw
                        // UnsupportedEncodingException out of this method.
                        if (uri != null) {
                            imageUrl = uri.getQueryParameter("url");
                        } else {
                            imageUrl = URLDecoder.decode(url.replace("//showImage?url=", ""), "UTF-8");
                        }
                        log.info("FLBridge showImage %s, imageUrl %s", url, imageUrl);
                        Intent intent = ActivityUtil.createDetailIntent(activity, null, null, true, false, "detail");
                        intent.putExtra("detail_image_url", imageUrl);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(2130968595, 2130968596);
                    }
                    // The page's bridge is told it is ready again after every action the base
                    // client leaves unhandled, including unrecognized ones.
                    webView.loadUrl("javascript:FLBridge.setReady(true);");
                }
                return true;
            }

            @Override
            protected final boolean handleFlipboardAction(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
                if (!super.handleFlipboardAction(url, uri, webView)) {
                    // As with the magazine actions, an action left unhandled by the base client
                    // still marks the bridge ready.
                    webView.loadUrl("javascript:FLBridge.setReady(true);");
                }
                return true;
            }
        });

        FLWebChromeClient webChromClient = new FLWebChromeClient() {

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // The video dialog is shown only while the activity exists and is resumed;
                // otherwise the request is ignored.
                if (RssDetailView.this.activity != null && RssDetailView.this.activity.resumed) {
                    if (RssDetailView.this.videoFragment == null) {
                        RssDetailView.this.videoFragment = new FLVideoDialogFragment();
                        // Dismissing the dialog runs onHideCustomView, the same cleanup the web
                        // view triggers when a video ends.
                        RssDetailView.this.videoFragment.dialogListener = new FLDialogAdapter() {
                            @Override
                            public final void onDismiss(DialogFragment dialog) {
                                onHideCustomView();
                            }
                        };
                    }
                    FLVideoDialogFragment videoDialog = RssDetailView.this.videoFragment;
                    // If the fragment already holds a custom view, that view's callback is told it
                    // was hidden and the new view is not stored; otherwise the new view and its
                    // callback are handed over before the fragment is shown.
                    if (videoDialog.customView != null) {
                        videoDialog.customViewCallback.onCustomViewHidden();
                    } else {
                        videoDialog.customView = view;
                        videoDialog.customViewCallback = callback;
                    }
                    RssDetailView.this.videoFragment.show(RssDetailView.this.activity.getSupportFragmentManager(), "video_fragment");
                }
            }

            @Override
            public void onHideCustomView() {
                // Does nothing before any video has been shown, since the fragment is created
                // lazily.
                if (RssDetailView.this.videoFragment != null) {
                    RssDetailView.this.videoFragment.hideCustomView();
                    RssDetailView.this.videoFragment.dismiss();
                }
            }

        };
        webView.setWebChromeClient(webChromClient);

        // Watching starts last, once webView and both clients are set up; onLoad, onError or
        // onMaintenance follow when the template arrives or fails.
        watchedFile = flipboardManager.watchFile(FlipboardUtil.rewriteCdnUrl(templateUrl, false), this);
    }


    /**
     * One tokenizer automaton shared by every instance, built when the class loads.
     */
    private static final Regex templateRegex;

    static {
        templateRegex = new Regex();
        // Each placeholder is registered with the number that expandTemplate switches on, from 1
        // for language through 8 for text, and 9 for the <head> tag.
        templateRegex.add("{language}", 1);
        templateRegex.add("{custom}", 2);
        templateRegex.add("{title}", 3);
        templateRegex.add("{feedTitle}", 4);
        templateRegex.add("{date}", 5);
        templateRegex.add("{sourceURL}", 6);
        templateRegex.add("{author}", 7);
        templateRegex.add("{text}", 8);
        templateRegex.add("<head>", 9);
        // Catch-all with action 0: a lone { or < that doesn't begin a placeholder, or any run of
        // other characters, all copied through unchanged. For example, Hi {x} tokenizes as Hi ,
        // then {, then x}.
        templateRegex.add("({|<)|[^{<]+", 0);

        // turn the pattern states into a deterministic automaton
        Regex regex = templateRegex;
        // The compiled flag prevents building the automaton twice; a second attempt only logs an
        // error.
        if (!regex.compiled) {
            ArrayList<Regex.State> nfaStates = regex.states;
            BitSet relevantStates = new BitSet();
            // The first pass stores each state's closure and marks the states that isRelevant
            // accepts. The second pass trims every closure down to those marked states, so equal
            // sets compare equal as map keys.
            for (int i = nfaStates.size() - 1; i >= 0; i--) {
                Regex.State state = nfaStates.get(i);
                BitSet closure = new BitSet();
                state.computeClosure(closure);
                state.closure = closure;
                if (state.isRelevant()) {
                    relevantStates.set(i);
                }
            }
            for (int i = nfaStates.size() - 1; i >= 0; i--) {
                nfaStates.get(i).closure.and(relevantStates);
            }
            // The state list is replaced, and newState appends to the new list, so the automaton
            // is built up in regex.states while nfaStates keeps the old states.
            regex.states = new ArrayList<>();
            Regex.State startState = regex.newState();
            startState.closure = nfaStates.get(0).closure;
            // Maps each set of old states to exactly one new state, so reaching the same set twice
            // reuses a state instead of growing the automaton without end.
            HashMap<BitSet, Regex.State> statesByClosure = new HashMap<>();
            statesByClosure.put(startState.closure, startState);
            // Worklist loop: size() is read again on every pass, so states created while earlier
            // ones are processed are handled too, and the loop ends once no new set appears.
            for (int i = 0; i < regex.states.size(); i++) {
                Regex.State dfaState = regex.states.get(i);
                BitSet closure = dfaState.closure;
                BitSet chars = new BitSet();
                BitSet otherChars = new BitSet();
                int action = 0;
                for (int j = closure.length() - 1; j >= 0; j--) {
                    if (closure.get(j)) {
                        Regex.State nfaState = nfaStates.get(j);
                        // The smallest nonzero action among the member states wins, so where
                        // several patterns accept the same input the lower action takes
                        // precedence; actions 3 and 7 give 3.
                        if (nfaState.action != 0 && (action == 0 || nfaState.action < action)) {
                            action = nfaState.action;
                        }
                        nfaState.collectChars(chars, otherChars);
                    }
                }
                // Every character named by any member state, in either set, gets its own explicit
                // transition below.
                chars.or(otherChars);
                dfaState.action = action;
                for (int ch = chars.length() - 1; ch >= 0; ch--) {
                    if (chars.get(ch)) {
                        BitSet targets = new BitSet();
                        for (int j = closure.length() - 1; j >= 0; j--) {
                            if (closure.get(j)) {
                                nfaStates.get(j).collectTargets(ch, targets);
                            }
                        }
                        // A character that reaches no states gets no transition from this state.
                        if (!targets.isEmpty()) {
                            Regex.State targetState = statesByClosure.get(targets);
                            if (targetState == null) {
                                targetState = regex.newState();
                                statesByClosure.put(targets, targetState);
                                targetState.closure = targets;
                            }
                            dfaState.addTransition(targetState, ch);
                        }
                    }
                }
                // otherChars now also holds every character handled explicitly above, and is
                // passed along with the default transition built from the member states' default
                // targets.
                otherChars.or(chars);
                BitSet defaultTargets = new BitSet();
                for (int j = closure.length() - 1; j >= 0; j--) {
                    if (closure.get(j)) {
                        nfaStates.get(j).collectDefaultTargets(defaultTargets);
                    }
                }
                if (!defaultTargets.isEmpty()) {
                    Regex.State targetState = statesByClosure.get(defaultTargets);
                    if (targetState == null) {
                        targetState = regex.newState();
                        statesByClosure.put(defaultTargets, targetState);
                        targetState.closure = defaultTargets;
                    }
                    dfaState.addDefaultTransition(targetState, otherChars);
                }
            }
            // Final pass over the finished automaton records which patterns some state accepts,
            // drops closures that were only needed during construction, and logs states whose end
            // transition leads to a state with no action.
            BitSet matchedPatterns = new BitSet();
            for (int i = 0; i < regex.states.size(); i++) {
                Regex.State dfaState = regex.states.get(i);
                if (dfaState.action > 0) {
                    // An action of n marks pattern n-1 as reachable, matching the index into
                    // regex.patterns used by the warning below.
                    matchedPatterns.set(dfaState.action - 1);
                }
                dfaState.closure = null;
                Regex.State afterEnd = regex.states.get(i).transition(2);
                if (afterEnd != null && afterEnd.action == 0) {
                    regex.dump("compiled");
                    Log.mainLog.error("invalid action after $ (state %d)", i);
                }
            }
            for (int i = 0; i < regex.patterns.size(); i++) {
                if (!matchedPatterns.get(i)) {
                    Log.mainLog.warn("pattern never matched: %s", regex.patterns.get(i).expression);
                }
            }
            // Marks the automaton as built; expandTemplate refuses to run until this is set.
            regex.compiled = true;
        } else {
            Log.mainLog.error("Regex already compiled");
        }
    }

    /**
     * Reads the template token by token with the compiled automaton and builds the page: plain
     * text is copied, each placeholder is replaced by a value from the feed item or the device,
     * and text values are HTML-escaped. Throws if the static build did not finish.
     */
    final StringBuilder expandTemplate(String templateString) throws IOException {
        Tokenizer tokenizer = new Tokenizer(templateString);
        if (!templateRegex.compiled) {
            throw new RuntimeException("Regex not compiled: " + templateRegex);
        }
        tokenizer.regexStack.push(templateRegex);
        // Starts at one and a half times the template length, e.g. 1,536 characters for a
        // 1,024-character template, to leave room for substituted values.
        StringBuilder rssString = new StringBuilder((int) (templateString.length() * 1.5f));
        while (true) {
            tokenizer.next();
            // Token type -1 marks the end of input.
            if (tokenizer.tokenType == -1) {
                break;
            }
            switch (tokenizer.tokenType) {
                case 0:
                    rssString.append(tokenizer.text.toString());
                    break;
                case 1:
                    rssString.append(Locale.getDefault().getLanguage());
                    break;
                case 2:
                    // The class list always ends with fullscreen; see getCustomClasses.
                    rssString.append(HttpUtil.escapeHtml(getCustomClasses()));
                    break;
                case 3:
                    // A missing value becomes an empty string, so its placeholder simply
                    // disappears.
                    rssString.append((feedItem.title != null) ? HttpUtil.escapeHtml(feedItem.title) : "");
                    break;
                case 4:
                    rssString.append((feedItem.feedTitle != null) ? HttpUtil.escapeHtml(feedItem.feedTitle) : "");
                    break;
                case 5:
                    // dateCreated is multiplied by 1000L, treating it as seconds and passing
                    // milliseconds; the long literal makes the multiplication long.
                    rssString.append(HttpUtil.escapeHtml(String.valueOf(TimeUtil.formatDateTime(activity, feedItem.dateCreated * 1000L))));
                    break;
                case 6:
                    // Each /# in the source URL is written as /%23; shouldOverrideUrlLoading
                    // reverses this before opening a clicked link.
                    rssString.append((feedItem.sourceURL != null) ? HttpUtil.escapeHtml(feedItem.sourceURL.replaceAll("/#", "/%23")) : "");
                    break;
                case 7:
                    rssString.append((feedItem.authorDisplayName != null) ? HttpUtil.escapeHtml(feedItem.authorDisplayName) : "");
                    break;
                case 8:
                    // The article text is inserted without escaping, because it is markup meant to
                    // render.
                    rssString.append(feedItem.rssText);
                    break;
                case 9:
                    // Only the first <head> is expanded into a head that begins with @font-face
                    // rules for fonts bundled as assets; the tag stays open, so the template's own
                    // head content follows.
                    if (!headInjected) {
                        rssString.append("<head><style type=\"text/css\">" +
                                "@font-face{font-family: HelveticaNeueLTW1G-MdCn; " +
                                "src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}" +
                                "@font-face{font-family: HelveticaNeueLTW1G-LtCn; " +
                                "src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}" +
                                "@font-face{font-family: HelveticaNeueLTW1G-Cn; " +
                                "src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}" +
                                "@font-face{font-family: HelveticaNeueLTW1G-BdCn; " +
                                "src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}</style>");
                        headInjected = true;
                    } else {
                        rssString.append(tokenizer.text.toString());
                    }
                    break;
                default:
                    break;
            }
        }
        return rssString;
    }

    @Override
    public final void onLoad(String sourceURL, byte[] rssTemplate, boolean fromCache) {
        // Written on the background thread and read in onPostExecute; AsyncTask makes the
        // background work visible there.
        final StringBuilder script = new StringBuilder();
        script.append("javascript:");
        FlipboardUtil.executeOnThreadPool(new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String result = renderTemplate();
                return result;
            }

            private String renderTemplate() {
                StringBuilder rssString = null;
                try {
                    rssString = expandTemplate(new String(rssTemplate));
                    // Page globals: image showing is enabled, and the form factor is 'tablet' or
                    // 'phone'.
                    script.append("window.flipboardShowImageEnabled = true;");
                    script.append("window.flipboardFormFactor = ");
                    if (isTablet) {
                        script.append("'tablet'");
                    } else {
                        script.append("'phone'");
                    }
                    script.append(";");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Stops observing whether or not expansion succeeded, so a later update to the
                    // template does not render this item again.
                    if (watchedFile != null) {
                        watchedFile.removeObserver(RssDetailView.this);
                    }
                }
                // After an IOException rssString is still null, so null is returned and
                // onPostExecute loads nothing.
                String result = (rssString != null)? FlipboardUtil.rewriteCdnUrl(rssString.toString(), true) : null;
                return result;
            }

            @Override
            protected void onPostExecute(Object o) {
                String rssString = (String) o;
                if (rssString != null) {
                    String rssBaseUrl;
                    // The item's own base URL is used only when it differs from sourceURL;
                    // otherwise the HTML loads with a null base.
                    if (feedItem.rssBaseURL != null && !feedItem.rssBaseURL.equals(feedItem.sourceURL)) {
                        rssBaseUrl = feedItem.rssBaseURL;
                    } else {
                        rssBaseUrl = null;
                    }
                    // The javascript: URL carrying the globals is sent before the HTML itself.
                    webView.loadUrl(script.toString());
                    webView.loadDataWithBaseURL(rssBaseUrl, rssString, "text/html", "utf-8", null);
                }

            }
        });

    }

    @Override
    public final void onError(String message) {
        // Posted to the main thread, where the article is opened outside the app through a VIEW
        // intent on its source URL and the activity finishes.
        flipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.sourceURL)));
                activity.finish();
            }
        });
        if (watchedFile != null) {
            watchedFile.removeObserver(this);
        }
    }

    @Override
    public final void onMaintenance(String message) {
        // Handled the same way as onError: open the source URL externally, finish, stop observing.
        flipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.sourceURL)));
                activity.finish();
            }
        });
        if (watchedFile != null) {
            watchedFile.removeObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops template callbacks and any page load still in progress.
        if (watchedFile != null) {
            watchedFile.removeObserver(this);
        }
        webView.stopLoading();
    }

    /**
     * Builds the class list for {custom}: rssCustomClasses of dark serif gives dark serif
     * fullscreen, while null or empty gives just fullscreen.
     */
    private String getCustomClasses() {
        StringBuilder customClasses = new StringBuilder();
        if (feedItem.rssCustomClasses != null) {
            customClasses.append(feedItem.rssCustomClasses);
        }
        if (customClasses.length() > 0) {
            customClasses.append(" ");
        }
        customClasses.append("fullscreen");
        return customClasses.toString();
    }

    @Override
    protected int getLayoutId() {
        // Tablet and phone use different layouts; isTablet is already set when the constructor
        // calls inflateLayout.
        return isTablet ? 2130903196 : 2130903195;
    }

    @Override
    protected final void onInflated() {
        super.onInflated();
        // Only phones set the toolbar divider; the tablet layout is never asked for that toolbar.
        if (!isTablet) {
            ((FLToolbar) findViewById(R.id.article_toolbar)).setDividerEnabled(true);
        }
        // Assigned during inflateLayout, before the constructor configures the web view.
        webView = (FLWebView) findViewById(R.id.web_view);
    }

    /**
     * Hides whichever indicator the constructor showed, chosen by the same tablet check, and does
     * nothing if it isn't visible.
     */
    final void hideLoadingIndicator() {
        View loadingView;
        if (FlipboardApplication.instance.isTablet) {
            loadingView = tabletLoadingView;
        } else {
            loadingView = this.loadingView;
        }
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            final View viewToHide = loadingView;
            flipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // With flipping on, the view fades out and becomes GONE only after the
                    // animation's duration, so the fade is seen; with flipping off the delay is 0
                    // and it is hidden at once.
                    int delay = 0;
                    if (isFlippingEnabled()) {
                        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                        viewToHide.startAnimation(anim);
                        delay = (int) anim.getDuration();
                    }

                    flipboardManager.postDelayedAfter((long) delay, new Runnable() {
                        @Override
                        public void run() {
                            viewToHide.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }

    }
}
