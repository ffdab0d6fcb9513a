/*
 * Shows a magazine item as a web page inside the flipping UI. The constructor inflates the layout,
 * binds the web view and toolbar, builds the page URL from a configurable base plus the item's
 * query parameters, loads it, and passes page globals through a JavaScript bridge. As a
 * FlippableChild it reports no pages and draws itself whole for any page index.
 */
package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.DetailActivity;
import flipboard.app.flipping.FlippableChild;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;

import okhttp3.HttpUrl;

@SuppressLint("ViewConstructor")
public class Flipmag2DetailView extends FrameLayout implements FlippableChild {
    FLWebView webView;
    FLToolbar toolbar;

    public Flipmag2DetailView(DetailActivity context, FeedItem item) {
        super(context);
        context.getLayoutInflater().inflate(2130903190, this, true);
        ButterKnife.bind(this);

        webView.setWebViewClient(new FLWebViewClient(context, item));

        // Each distinct query parameter name in the item URL is copied once with its first value
        // onto the base, so a base with no query and an item URL ending in ?id=7&s=x yields the
        // base followed by ?id=7&s=x.
        String base = FlipboardManager.sharedInstance.settingsPrefs.getString("flipmag2_url", "http://cdn.app.example/mag2");
        HttpUrl itemUrl = HttpUrl.parse(item.sourceMagazineURL);
        HttpUrl.Builder builder = HttpUrl.parse(base).newBuilder();
        // Carry the item's query parameters over to the base URL
        for (String name : itemUrl.queryParameterNames()) {
            builder.addQueryParameter(name, itemUrl.queryParameter(name));
        }

        String url = builder.build().toString();
        webView.loadUrl(url);

        // Hand the page its globals, with the dimension converted to dp
        Flipmag2Bridge flipmag = new Flipmag2Bridge(webView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by density give dp, truncated by the int cast; 720 px at density 2.0
        // gives 360.
        int displayWidthInDp = (int) (getResources().getDimensionPixelSize(2131689525) / metrics.density);
        flipmag.setFlipmagGlobals(new FlipmagGlobals(displayWidthInDp));

        DetailActivity.setupToolbar(toolbar, context);
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int index) {}

    @Override
    public void setNextViewIndex(int index) {}

    @Override
    public final void drawPage(Canvas canvas, int index) {
        draw(canvas);
    }

    @Override
    public View getView() {
        return this;
    }

    public interface Flipmag2 {
        void setFlipmagGlobals(FlipmagGlobals vars);
    }
}
