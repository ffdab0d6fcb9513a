package flipboard.gui;

import android.webkit.WebChromeClient;

/**
 * The app's base WebChromeClient; the web views' clients override what they need of it.
 */
public class FLWebChromeClient extends WebChromeClient {
}
