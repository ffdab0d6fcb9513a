package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The help pages (help_url), with their links opening in place.
 */
public class WebHelpFragment extends FlipboardFragment {
    public static WebHelpFragment newInstance(String helpUrl) {
        WebHelpFragment fragment = new WebHelpFragment();
        Bundle args = new Bundle();
        args.putString("help_url", helpUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("help_url"));
        return webView;
    }
}
