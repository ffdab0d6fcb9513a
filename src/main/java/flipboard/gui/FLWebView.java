package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import flipboard.app.FlipboardApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's WebView: knows which link schemes stay in the web view, go to other apps or are the
 * app's own share links, builds the app's user agent, and reports scrolls to a touch listener.
 */
public class FLWebView extends WebView {
    /** Schemes a web view handles itself; links with any other scheme never load in it. */
    public static final Set<String> webViewSchemes = new HashSet<>(Arrays.asList("http", "https", "flipmag", "flipboard", "mailto", "about", "data", "javascript"));
    /** Schemes that are handed to another app. */
    public static final Set<String> externalSchemes = new HashSet<>(Arrays.asList("market", "tel", "sms", "geo"));
    /** Short share links the app opens itself. */
    public static final Set<String> shareSchemes = new HashSet<>(Arrays.asList("http", "https"));
    public static final Set<String> shareHosts = new HashSet<>(Arrays.asList("flip.it"));

    public interface TouchListener {
        /** t is how far the finger has moved down since it touched (negative: up); l is the horizontal scroll. */
        void onTouchScroll(FLWebView view, float t, float l);
    }

    private TouchListener touchListener;
    private float downY;

    public FLWebView(Context context) {
        super(context);
        getSettings().setUserAgentString(buildUserAgent(getSettings().getUserAgentString()));
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setUserAgentString(buildUserAgent(getSettings().getUserAgentString()));
    }

    /** The given (default) user agent with the app's package and version appended. */
    public static String buildUserAgent(String defaultAgent) {
        FlipboardApplication app = FlipboardApplication.instance;
        return defaultAgent + " " + app.getPackageName() + "/" + FlipboardApplication.getAppVersion();
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && touchListener != null) {
            touchListener.onTouchScroll(this, event.getY() - downY, getScrollX());
        }
        return super.onTouchEvent(event);
    }
}
