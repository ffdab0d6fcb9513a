package flipboard.gui.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.goldengate.Callback;
import com.flipboard.goldengate.JavaScriptBridge;
import com.flipboard.goldengate.JsonSerializer;

import flipboard.util.MeteringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the Flipmag page by evaluating JavaScript in the web view. Values the page returns come
 * back through ResultBridge, registered under the name "Flipmag".
 */
public final class FlipmagBridge extends JavaScriptBridge implements FlipmagDetailView.Flipmag {
    private ResultBridge resultBridge;
    /**
     * Receiver ids start at 1, since incrementAndGet runs on a counter that starts at 0. Being
     * atomic, each request gets a distinct id even if issued from different threads.
     */
    private AtomicLong receiverIds;

    public FlipmagBridge(WebView webView) {
        super(webView);
        init();
    }

    public FlipmagBridge(WebView webView, JsonSerializer serializer) {
        super(webView, serializer);
        init();
    }

    /**
     * Initialize call back mechanism for returning values from JavaScript.
     */
    private void init() {
        // We need to pass values from JavaScript called by Java to the native code. This call back
        // is accomplished by using the "@JavascriptInterface" annotation setup and a JavaScript
        // helper method defined below.

        // This will allow JavaScript to call methods on the ResultBridge.
        resultBridge = new ResultBridge();

        // We will have several value requests out from JavaScript, multiplex with IDs.
        receiverIds = new AtomicLong();

        // Register the ResultBridge to JavaScript. The bridge will provide access to the annotated
        // JavascriptInterface methods on it.
        webView.addJavascriptInterface(resultBridge, "Flipmag");

        // This allows us to pass values back across the JavaScript bridge.
        String bridgeCode = "function GoldenGate$$CreateCallback(receiver) {" +
                "    return function(result) {" +
                "        Flipmag.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
                "    }" +
                "}";
        // Evaluated once at construction, so the helper exists only in whatever page the web view
        // holds at that time.
        evaluateJavascript(bridgeCode);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavascript(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    // Values come back from the JavaScript side as JSON. The JSON objects are marked with a
    // "receiver" field so that they are received by the correct callback object.

    // region Flipmag Interface
    @Override
    public final void audioPlaybackDidFinish() {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLAudioPlaybackDidFinish();");
    }

    @Override
    public final void audioBufferingDidStart(String ttsId) {
        Map<String, Object> args = new HashMap<>();
        // The argument is embedded through toJson, so a string arrives as a JSON literal rather
        // than raw script text.
        evaluateJavascript("FLAudioBufferingDidStart(" + toJson(ttsId) + ");");
    }

    @Override
    public final void audioPlaybackDidStart(String ttsId) {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLAudioPlaybackDidStart(" + toJson(ttsId) + ");");
    }

    @Override
    public final void audioPlaybackDidPause(String ttsId) {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLAudioPlaybackDidPause(" + toJson(ttsId) + ");");
    }

    @Override
    public final void audioPlaybackDidFinish(String ttsId) {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLAudioPlaybackDidFinish(" + toJson(ttsId) + ");");
    }

    @Override
    public final void didFlipToPageAtIndex(int index) {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLDidFlipToPageAtIndex(" + toJson(index) + ");");
    }

    @Override
    public final void articleViewBecameVisible() {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLArticleViewBecameVisible();");
    }

    @Override
    public final void incrementPageCount() {
        Map<String, Object> args = new HashMap<>();
        evaluateJavascript("FLIncrementPageCount();");
    }
    // endregion

    // region Window properties
    @Override
    public final void setOrientation(int property) {
        // These setters only assign window globals; the page decides when to read them.
        evaluateJavascript("window.flipboardOrientation = " + toJson(property) + ";");
    }

    @Override
    public final void setIsMagazine(boolean property) {
        evaluateJavascript("window.flipboardMagazine = " + toJson(property) + ";");
    }

    @Override
    public final void setHasCloseAction(boolean property) {
        evaluateJavascript("window.flipboardCloseAction = " + toJson(property) + ";");
    }

    @Override
    public final void setShouldSignalTapToClose(boolean property) {
        evaluateJavascript("window.flipboardSignalTapToClose = " + toJson(property) + ";");
    }

    @Override
    public final void setNeedsPageReady(boolean property) {
        evaluateJavascript("window.flipboardNeedsPageReady = " + toJson(property) + ";");
    }

    @Override
    public final void setBridgeEnabled(boolean property) {
        evaluateJavascript("window.flipboardBridgeEnabled = " + toJson(property) + ";");
    }

    @Override
    public final void setShowImageEnabled(boolean property) {
        evaluateJavascript("window.flipboardShowImageEnabled = " + toJson(property) + ";");
    }

    @Override
    public final void setHasNativeFlip(boolean property) {
        evaluateJavascript("window.flipboardNativeFlip = " + toJson(property) + ";");
    }

    @Override
    public final void setShouldUseClickEventsInsteadOfTaps(boolean property) {
        evaluateJavascript("window.flipboardUseClickEventsInsteadOfTaps = " + toJson(property) + ";");
    }

    @Override
    public final void setIsNativeAdManagerEnabled(boolean property) {
        evaluateJavascript("window.flipboardNativeAdManagerEnabled = " + toJson(property) + ";");
    }

    @Override
    public final void setSocialBarHeight(float property) {
        evaluateJavascript("window.flipboardSocialBarHeight = " + toJson(property) + ";");
    }

    @Override
    public final void setViewIsVisible(boolean property) {
        evaluateJavascript("window.articleViewIsVisible = " + toJson(property) + ";");
    }

    @Override
    public final void setPageSizes(FlipmagDetailView.PageSizes property) {
        evaluateJavascript("window.flipboardPageSizes = " + toJson(property) + ";");
    }

    @Override
    public final void setAllowMultipleImageParams(boolean property) {
        evaluateJavascript("window.flipboardAndroidAllowMultipleImageParams = " + toJson(property) + ";");
    }

    @Override
    public final void setUsageEnabled(boolean property) {
        evaluateJavascript("window.flipboardUsageEnabled = " + toJson(property) + ";");
    }

    @Override
    public final void setShowClickRect(boolean property) {
        evaluateJavascript("window.flipboardShowClickRect = " + toJson(property) + ";");
    }

    @Override
    public final void setAudioEnabled(boolean property) {
        evaluateJavascript("window.flipboardAudio = " + toJson(property) + ";");
    }

    @Override
    public final void setFlipboardFtEid(String eid) {
        evaluateJavascript("window.flipboardFtEid = " + toJson(eid) + ";");
    }

    @Override
    public final void setServiceSubscriptionStatus(String status) {
        evaluateJavascript("window.flipboardServiceSubscriptionStatus = " + toJson(status) + ";");
    }

    @Override
    public final void setEndOfArticleHtml(String endHtml) {
        evaluateJavascript("window.flipboardEndOfArticleHTML = " + toJson(endHtml) + ";");
    }

    @Override
    public final void setAudioUrl(String audioUrl) {
        evaluateJavascript("window.flipboardAudioUrl = " + toJson(audioUrl) + ";");
    }

    @Override
    public final void setAudioState(int state) {
        evaluateJavascript("window.flipboardAudioState = " + toJson(state) + ";");
    }

    @Override
    public final void setAudioTime(int time) {
        evaluateJavascript("window.flipboardAudioTime = " + toJson(time) + ";");
    }

    @Override
    public final void setMagazineData(MeteringHelper.MeteringFooter magazineData) {
        evaluateJavascript("window.flipboardMagazineData = " + toJson(magazineData) + ";");
    }
    // endregion

    @Override
    public final void getHtml(final Callback<String> callback) {
        // The receiver is registered before the script is evaluated, so a reply can't arrive
        // before its callback exists.
        final long id = receiverIds.incrementAndGet();
        resultBridge.register(id, new Callback<String>() {
            @Override
            public void onResult(String message) {
                // Immediately extract the value that can be pulled out as a String.
                String result = fromJson(message, String.class);
                callback.onResult(result);
            }
        });

        // This eval constructs an object that is suitable for passing back to the native
        // receiver registered above with the "id" value.
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + id + ", result:JSON.stringify(document.getElementsByTagName('html')[0].innerHTML)}));");
    }

    @Override
    public final void getScrollHeight(final Callback<Integer> callback) {
        final long id = receiverIds.incrementAndGet();
        resultBridge.register(id, new Callback<String>() {
            @Override
            public void onResult(String message) {
                // Immediately extract the value that can be pulled out as an Int.
                Integer result = fromJson(message, Integer.class);
                callback.onResult(result);
            }
        });

        // This eval constructs an object that is suitable for passing back to the native
        // receiver registered above with the "id" value.
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + id + ", result:JSON.stringify(document.body.scrollHeight)}));");
    }

    @Override
    public final void getScrollWidth(final Callback<Integer> callback) {
        final long id = receiverIds.incrementAndGet();
        resultBridge.register(id, new Callback<String>() {
            @Override
            public void onResult(String message) {
                // Immediately extract the value that can be pulled out as an Int.
                Integer result = fromJson(message, Integer.class);
                callback.onResult(result);
            }
        });

        // This eval constructs an object that is suitable for passing back to the native
        // receiver registered above with the "id" value.
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + id + ", result:JSON.stringify(document.body.scrollWidth)}));");
    }

    /**
     * Maps receiver ids to callbacks, each held strongly until its result arrives.
     */
    public static final class ResultBridge {
        // This is a simple multiplexer that will dispatch the result from
        // evaluateJavascript to the registered native callback.
        Map<Long, Callback<String>> callbacks;

        public ResultBridge() {
            callbacks = new HashMap<>();
        }

        final void register(long receiver, Callback<String> callback) {
            callbacks.put(receiver, callback);
        }

        /**
         * The page calls this through the injected "Flipmag" object. WebView runs such calls on
         * its own background thread, not the UI thread, so callbacks run there too.
         */
        @JavascriptInterface
        public final void onResult(String message) {
            try {
                JSONObject object = new JSONObject(message);
                long receiver = object.getLong("receiver");
                // The result is still JSON text here; each registered callback decodes it to its
                // own type.
                String result = object.get("result").toString();
                Callback<String> callback = callbacks.remove(receiver);
                if (callback != null) {
                    callback.onResult(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
