package flipboard.gui.item;

import android.webkit.WebView;

import com.flipboard.goldengate.JavaScriptBridge;

/**
 * Drives the second magazine page design by evaluating JavaScript in its web view, like
 * FlipmagBridge does for the first.
 */
public final class Flipmag2Bridge extends JavaScriptBridge implements Flipmag2DetailView.Flipmag2 {
    public Flipmag2Bridge(WebView webView) {
        super(webView);
    }

    @Override
    public final void setFlipmagGlobals(FlipmagGlobals vars) {
        webView.evaluateJavascript("setFlipmagGlobals(" + toJson(vars) + ");", null);
    }
}
