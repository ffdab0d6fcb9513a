/*
 * Routes navigation and resource requests from a WebView that shows a feed item.
 * shouldOverrideUrlLoading decides per URL whether the WebView loads it, whether the app handles
 * it, or whether it is dropped; the app handles internal flipboard and flipmag links, share links,
 * mail, known video sites and URLs that installed apps accept. shouldInterceptRequest can answer
 * requests from the download cache when the app is offline or config allows preloaded content or
 * shared image data, counting each cache hit by content kind. Load errors blank the page and show
 * a toast. The context is cast to FlipboardActivity when showing errors or handling sign-out, so
 * it must be one there.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.FLWebView;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.toolbox.AndroidUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

/**
 * Our class for decoding links in WebView objects and deciding what
 * to handle locally and what should be sent to the browser
 */
public class FLWebViewClient extends WebViewClient {
    public static final Log log = Log.forName("FLWebViewClient");

    public Context context;
    private boolean reportErrors;
    /**
     * The item the page belongs to; it is used only to pick which preloaded-content counters a
     * cache hit is charged to, and may be null.
     */
    private final FeedItem feedItem;
    /**
     * Config flags are read once at construction, so later config changes do not affect an
     * existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowSharingImageData;

    public FLWebViewClient(Context context, FeedItem feedItem) {
        this.context = context;
        // reportErrors gates the missing-mail-app toast and the page blanking on load errors.
        reportErrors = true;
        this.feedItem = feedItem;
        allowPreloadedContent = FlipboardManager.sharedInstance.getConfigSettings().AllowUsingPreloadedArticleContent;
        allowSharingImageData = FlipboardManager.sharedInstance.getConfigSettings().AllowSharingImageData;
    }

    /**
     * Handle the given URL. This can be a reference to an item in the flipboard app, or
     * a general URL reference or maybe a "mailto:" reference.  We send the general
     * items out to other apps, but we handle all of our internal things here.
     *
     * @param view webview loading the URL
     * @param url  the URL to be handle
     * @return true if this class handled the url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // "file://" urls are never loaded
        if (url.startsWith("file://")) {
            // Returning true stops the WebView from loading the URL.
            return true;
        }

        Uri uri = Uri.parse(url);
        // A scheme outside the web view list is never loaded in the page: it goes to the external
        // browser if listed as external and is otherwise dropped. The flipmag, flipboard and
        // mailto branches below are therefore reached only when those schemes are in
        // FLWebView.webViewSchemes.
        if (!FLWebView.webViewSchemes.contains(uri.getScheme())) {
            if (FLWebView.externalSchemes.contains(uri.getScheme())) {
                // open in external browser
                AndroidUtil.openInBrowser(context, uri);
            }
            return true;
        } else if (FLWebView.shareSchemes.contains(uri.getScheme())
                && FLWebView.shareHosts.contains(uri.getHost())
                && FlipboardUrlHandler.handleUrl(context, uri, getFromParameter(null), null)) {
            // Share links on known hosts go through the URL handler with the default
            // "articleDetailView" origin; if the handler declines, the later checks still run.
            return true;
        } else if (url.startsWith("flipmag:")) {
            // Marks the page's JS bridge ready, then passes the text after the 8-character
            // "flipmag:" prefix. The result of onFlipmagAction is ignored and the URL always
            // counts as handled.
            AndroidUtil.executeJavascript(view, "FLBridge.setReady(true);");
            try {
                onFlipmagAction(url.substring(8), uri, view);
            } catch (UnsupportedEncodingException e) {
                Log.mainLog.error("%-E", e);
            }
            return true;
        } else if (url.startsWith("flipboard:")) {
            // Same as the flipmag branch, stripping the 10-character "flipboard:" prefix.
            AndroidUtil.executeJavascript(view, "FLBridge.setReady(true);");
            try {
                handleFlipboardAction(url.substring(10), uri, view);
            } catch (UnsupportedEncodingException e) {
                Log.mainLog.error("%-E", e);
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // Sends a SENDTO intent with the mailto URI. If no app can take it, an error toast
            // appears only when reportErrors is set. In both cases the WebView does not navigate.
            Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
            i.setType("text/html");
            i.setData(Uri.parse(url));
            if (AndroidUtil.canHandleIntent(context, i)) {
                context.startActivity(i);
            } else if (reportErrors) {
                FLToast.showError((FlipboardActivity) context, context.getString(R.string.no_mail_app_found));
            }
            return true;
        }
        // Launch the videoplayer activity for any url referencing a known 3rd party video site
        else if (videoUrlPattern.matcher(url).find()) {
            uri = Uri.parse("flvideo://video?url=" + url);
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("uri", uri);
            context.startActivity(intent);
            return true;
        } else {
            // Check for a 3rd party app that can open this URL. If any are found, open the URL in that app
            Intent thirdPartyIntent = AndroidUtil.findAppIntentForUrl(context, url, FlipboardManager.sharedInstance.appContext.getResources().getString(R.string.user_agent),
                    FlipboardManager.sharedInstance.getConfigSettings().WebViewAppIntentBlacklist);
            // An app that accepts the URL and is not on the configured blacklist gets it. If
            // starting that app throws, the method falls through to false and the WebView loads
            // the URL itself.
            if (thirdPartyIntent != null) {
                try {
                    context.startActivity(thirdPartyIntent);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every loaded resource, and every page start below, is reported to NetworkManager for
        // request logging.
        NetworkManager.instance.logWebRequest(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        NetworkManager.instance.logWebRequest(url);
    }

    /**
     * Does nothing when a page finishes and does not call super.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        // The error is always logged; the page blanking and toast below happen only when
        // reportErrors is set.
        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);

        if (reportErrors) {
            // Replaces the failed page with a blank one, then picks the toast message by whether
            // the network is usable.
            view.loadUrl("about:blank");
            String d = "";
            if (!NetworkManager.instance.isNetworkUsable()) {
                d = context.getResources().getString(R.string.no_internet_connection);
                FLToast.showError((FlipboardActivity) context, d);
            } else {
                d = context.getResources().getString(R.string.error);
                FLToast.showError((FlipboardActivity) context, d);
            }
        }
    }


    /**
     * Handle a special "flipmag://" link reference.
     *
     * @param action action to perform
     * @param uri    URI for the magazine page
     * @param view   webview being operated on
     * @return true if event has been handled
     */
    protected boolean onFlipmagAction(String action, Uri uri, WebView view) throws UnsupportedEncodingException {
        // Reports every flipmag action as unhandled. It is protected so a subclass can supply
        // handling.
        return false;
    }

    /**
     * Handle an special "flipboard://" link reference.  This can change state
     * within the Flipboard application.
     *
     * @param action action to perform
     * @param uri    URI to be acted upon
     * @param view   webview being operated on
     * @return true if event has been handled
     */
    protected boolean handleFlipboardAction(String action, Uri uri, WebView view) throws UnsupportedEncodingException {
        // The sign-out request relaunches the app. Any other action goes to the URL handler, with
        // the origin taken from the URI's "from" query parameter.
        if ("request-app-sign-out".equals(action)) {
            FlipboardManager.sharedInstance.relaunchApp((FlipboardActivity) context);
            return true;
        } else {
            return FlipboardUrlHandler.handleUrl(context, uri, getFromParameter(uri), null);
        }
    }

    /**
     * Returns the "from" query parameter, or "articleDetailView" when the URI is null or the
     * parameter is missing or empty.
     */
    private static String getFromParameter(Uri uri) {
        String from = null;
        if (uri != null) {
            from = uri.getQueryParameter("from");
        }
        if (TextUtils.isEmpty(from)) {
            from = "articleDetailView";
        }
        return from;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse webResourceResponse = null;

        HttpUrl httpUrl = null;
        try {
            // A parse failure is reported as a warning and leaves httpUrl null. That disables the
            // image path and the cache lookup below, so the request gets default handling.
            httpUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            FlipboardUtil.reportError(t, FlipboardUtil.ErrorSeverity.WARNING, null);
        }
        boolean offlineMode = !NetworkManager.instance.isOnlineMode();
        boolean isImageUrl = httpUrl != null && isImageUrl(httpUrl);
        // The cache is consulted when the app is offline, when config allows preloaded article
        // content, or for image URLs when image sharing is allowed. Otherwise the request goes
        // straight to default handling.
        boolean shouldCheckCache = offlineMode
                || allowPreloadedContent
                || (allowSharingImageData && isImageUrl);
        if (shouldCheckCache) {
            try {
                byte[] data = null;
                if (httpUrl != null && httpUrl.pathSegments() != null && !httpUrl.pathSegments().isEmpty()) {
                    String lastPathSegment = httpUrl.pathSegments().get(httpUrl.pathSegments().size() - 1);
                    // For flipmag scripts, whose last path segment looks like "flipmag-1.js", an
                    // online request stores its URL in settings. An offline request is redirected
                    // to the last stored URL, or keeps its own URL when none is stored, so an
                    // offline page gets the script version seen last.
                    if (flipmagScriptPattern.matcher(lastPathSegment).matches()) {
                        if (NetworkManager.instance.isOnlineMode()) {
                            FlipboardManager.sharedInstance.settingsPrefs.edit().putString("latest_flipmag_url", httpUrl.toString()).apply();
                        } else {
                            String latestSeenUrl = FlipboardManager.sharedInstance.settingsPrefs.getString("latest_flipmag_url", httpUrl.toString());
                            httpUrl = HttpUrl.parse(latestSeenUrl);
                        }
                    }
                }
                String mimeType = null;
                MediaType mediaType = null;
                if (httpUrl != null) {
                    if (isImageUrl) {
                        // Images are looked up synchronously under the URL the image loader would
                        // use for that address; other resources are looked up by the raw URL.
                        Pair<byte[], MediaType> record = Download.fetchCachedSync(
                                Load.newLoader(context).load(httpUrl.toString()).getUrl(), Load.getHttpClient());
                        if (record != null) {
                            data = record.first;
                            mediaType = record.second;

                        }
                    } else {
                        Pair<byte[], MediaType> record = Download.fetchCached(httpUrl.toString());
                        if (record != null) {
                            data = record.first;
                            mediaType = record.second;
                        }
                    }
                    // Builds "type/subtype", for example "text/html"; if the subtype is null, only
                    // the type is kept.
                    if (mediaType != null) {
                        mimeType = mediaType.type();
                        if (mediaType.type() != null && mediaType.subtype() != null) {
                            mimeType = mediaType.type() + "/" + mediaType.subtype();
                        }
                    }
                }

                // The encoding comes from the content type's charset, so "text/html;
                // charset=utf-8" gives "UTF-8"; with no charset it stays null.
                String encoding = null;
                if (mediaType != null) {
                    Charset charset = mediaType.charset();
                    if (charset != null) {
                        encoding = charset.name();
                    }
                }
                // A cached response is served only when there is data, a MIME type, and either an
                // image URL or a known encoding. Non-image content without a charset, and empty
                // data, both fall back to default handling.
                if (data != null && mimeType != null && (isImageUrl || encoding != null)) {
                    if (data.length > 0) {

                        AtomicInteger itemCountCounter;
                        AtomicLong byteCountCounter;
                        // Charges the hit to one counter pair, checked in order: images, then
                        // flipmag items, then RSS items, otherwise articles. For example, a
                        // 2048-byte png adds 1 to shareImageViewCount and 2048 to
                        // shareImageItemCount.
                        if (mimeType.startsWith("image")) {
                            itemCountCounter = ItemUtil.shareImageViewCount;
                            byteCountCounter = ItemUtil.shareImageItemCount;
                        } else if (feedItem != null && feedItem.isFlipmagItem()) {
                            itemCountCounter = ItemUtil.magazineUsePreloadedViewCount;
                            byteCountCounter = ItemUtil.magazineUsePreloadedItemCount;
                        } else if (feedItem != null && feedItem.isRssItem()) {
                            itemCountCounter = ItemUtil.rssUsePreloadedViewCount;
                            byteCountCounter = ItemUtil.rssUsePreloadedItemCount;
                        } else {
                            itemCountCounter = ItemUtil.articleUsePreloadedViewCount;
                            byteCountCounter = ItemUtil.articleUsePreloadedItemCount;
                        }
                        itemCountCounter.incrementAndGet();
                        byteCountCounter.addAndGet(data.length);
                        InputStream in = new ByteArrayInputStream(data);
                        webResourceResponse = new WebResourceResponse(mimeType, encoding, in);
                    }
                }
            } catch (Throwable t) {
                // Any failure in the cache path is reported as a warning, and the request falls
                // back to default handling.
                FlipboardUtil.reportError(t, FlipboardUtil.ErrorSeverity.WARNING, null);
            }
        }
        // When no cached response was built, the default handling lets the WebView load the
        // resource normally.
        if (webResourceResponse == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return webResourceResponse;
        }
    }

    /**
     * Used with matches(), so the whole segment must fit: "flipmag-2.js" matches but
     * "x-flipmag-2.js" does not.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");
    /**
     * Checks only the end of the encoded path, case-sensitively. "/a.png?w=1" counts because the
     * query is not part of the path, but "/a.PNG" does not.
     */
    private static boolean isImageUrl(HttpUrl httpUrl) {
        String p = httpUrl.encodedPath();
        return p.endsWith("jpg") || p.endsWith("jpeg") || p.endsWith("png") || p.endsWith("gif");
    }

    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
}
