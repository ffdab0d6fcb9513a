// Stand-in for the maker's JavaScript bridge library (com.flipboard.goldengate), written from its
// callers: the base of a bridge between Java and the JavaScript of the page in a WebView. It turns
// on JavaScript and passes values both ways as JSON (Gson unless a serializer is given); the
// subclass evaluates its scripts and adds its JavaScript interface for the replies.
package com.flipboard.goldengate;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.google.gson.Gson;

public abstract class JavaScriptBridge {
    protected final WebView webView;
    private final JsonSerializer serializer;

    public JavaScriptBridge(WebView webView) {
        this(webView, new JsonSerializer() {
            private final Gson gson = new Gson();

            @Override
            public String toJson(Object value) {
                return gson.toJson(value);
            }

            @Override
            public <T> T fromJson(String json, Class<T> type) {
                return gson.fromJson(json, type);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public JavaScriptBridge(WebView webView, JsonSerializer serializer) {
        this.webView = webView;
        this.serializer = serializer;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    protected String toJson(Object value) {
        return serializer.toJson(value);
    }

    protected <T> T fromJson(String json, Class<T> type) {
        return serializer.fromJson(json, type);
    }
}
