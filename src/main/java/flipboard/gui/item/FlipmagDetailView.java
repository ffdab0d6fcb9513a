package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.flipboard.goldengate.Callback;

import flipboard.activities.DetailActivity;
import flipboard.app.flipping.FlippableChild;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;
import flipboard.util.MeteringHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.ReplaySubject;

/**
 * A paginated magazine article: the item's magazine page (sourceMagazineURL) lays the article out
 * in columns of one screen each, and this view shows one column at a time as its own pages, so
 * the detail pager flips through them before the next item. The page is driven through the
 * "Flipmag" bridge. Views such as ads can be inserted between the article's pages.
 */
@SuppressLint("ViewConstructor")
public class FlipmagDetailView extends FrameLayout implements FlippableChild, DetailView {
    /** The magazine page's JavaScript interface, implemented by FlipmagBridge. */
    public interface Flipmag {
        void audioPlaybackDidFinish();

        void audioBufferingDidStart(String ttsId);

        void audioPlaybackDidStart(String ttsId);

        void audioPlaybackDidPause(String ttsId);

        void audioPlaybackDidFinish(String ttsId);

        void didFlipToPageAtIndex(int index);

        void articleViewBecameVisible();

        void incrementPageCount();

        void setOrientation(int property);

        void setIsMagazine(boolean property);

        void setHasCloseAction(boolean property);

        void setShouldSignalTapToClose(boolean property);

        void setNeedsPageReady(boolean property);

        void setBridgeEnabled(boolean property);

        void setShowImageEnabled(boolean property);

        void setHasNativeFlip(boolean property);

        void setShouldUseClickEventsInsteadOfTaps(boolean property);

        void setIsNativeAdManagerEnabled(boolean property);

        void setSocialBarHeight(float property);

        void setViewIsVisible(boolean property);

        void setPageSizes(PageSizes property);

        void setAllowMultipleImageParams(boolean property);

        void setUsageEnabled(boolean property);

        void setShowClickRect(boolean property);

        void setAudioEnabled(boolean property);

        void setFlipboardFtEid(String eid);

        void setServiceSubscriptionStatus(String status);

        void setEndOfArticleHtml(String endHtml);

        void setAudioUrl(String audioUrl);

        void setAudioState(int state);

        void setAudioTime(int time);

        void setMagazineData(MeteringHelper.MeteringFooter magazineData);

        void getHtml(Callback<String> callback);

        void getScrollHeight(Callback<Integer> callback);

        void getScrollWidth(Callback<Integer> callback);
    }

    /** The size of one page in CSS pixels, for the page's layout. */
    public static class PageSizes {
        public final int width;
        public final int height;

        public PageSizes(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final DetailActivity activity;
    private final FeedItem item;
    final FLWebView webView;
    public final Flipmag pager;
    /** The pages in order: null for a page of the article, or a view inserted between them. */
    private final List<View> pages = new ArrayList<>();
    private int currentPage;
    private int nextViewIndex;
    private final ReplaySubject<Integer> pageLoad = ReplaySubject.createWithSize(1);

    public FlipmagDetailView(DetailActivity activity, final FeedItem item, String partnerId) {
        super(activity);
        this.activity = activity;
        this.item = item;
        pages.add(null);
        webView = new FLWebView(activity);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager = new FlipmagBridge(webView);
        webView.setWebViewClient(new FLWebViewClient(activity, item) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setUpPage();
            }
        });
        webView.loadUrl(item.sourceMagazineURL);
    }

    /** Hands the loaded page its settings, then counts its pages from its scroll width. */
    final void setUpPage() {
        float density = getResources().getDisplayMetrics().density;
        final int pageWidth = Math.max(1, (int) (getWidth() / density));
        pager.setIsMagazine(true);
        pager.setHasNativeFlip(true);
        pager.setBridgeEnabled(true);
        pager.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
        pager.setPageSizes(new PageSizes(pageWidth, (int) (getHeight() / density)));
        pager.setServiceSubscriptionStatus(FlipboardManager.sharedInstance.currentUser.getSubscriptionStatus(item.contentService));
        pager.setMagazineData(MeteringHelper.getMeteringFooter(activity, item));
        pager.setViewIsVisible(true);
        pager.articleViewBecameVisible();
        pager.getScrollWidth(new Callback<Integer>() {
            @Override
            public void onResult(final Integer scrollWidth) {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = scrollWidth != null ? Math.max(1, (scrollWidth + pageWidth - 1) / pageWidth) : 1;
                        int articlePages = 0;
                        for (View page : pages) {
                            if (page == null) {
                                articlePages++;
                            }
                        }
                        for (int i = articlePages; i < count; i++) {
                            pages.add(null);
                        }
                        pageLoad.onNext(getPageCount());
                        pageLoad.onCompleted();
                    }
                });
            }
        });
    }

    /** Emits the page count once the article's pages are known. */
    public Observable<Integer> getPageLoadObservable() {
        return pageLoad.asObservable();
    }

    /** Puts page in as page index (at the end when index is past the last page). */
    public void insertPage(int index, View page) {
        index = Math.max(0, Math.min(index, pages.size()));
        pages.add(index, page);
        page.setVisibility(GONE);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (index <= currentPage && pages.size() > 1) {
            currentPage++;
        }
    }

    /** The article page (column) that page index shows, counting only the article's own pages. */
    private int articlePage(int index) {
        int article = 0;
        for (int i = 0; i < index; i++) {
            if (pages.get(i) == null) {
                article++;
            }
        }
        return article;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(int index) {
        currentPage = index;
        View shown = pages.get(index);
        for (View page : pages) {
            if (page != null) {
                page.setVisibility(page == shown ? VISIBLE : GONE);
            }
        }
        if (shown == null) {
            int article = articlePage(index);
            webView.scrollTo(article * getWidth(), 0);
            pager.didFlipToPageAtIndex(article);
        }
    }

    @Override
    public void setNextViewIndex(int index) {
        nextViewIndex = index;
    }

    public int getNextViewIndex() {
        return nextViewIndex;
    }

    @Override
    public void drawPage(Canvas canvas, int index) {
        View page = pages.get(index);
        if (page != null) {
            page.draw(canvas);
        } else {
            int scrollX = articlePage(index) * getWidth();
            canvas.save();
            canvas.translate(-scrollX, 0);
            int oldScroll = webView.getScrollX();
            webView.scrollTo(scrollX, 0);
            webView.draw(canvas);
            webView.scrollTo(oldScroll, 0);
            canvas.restore();
        }
    }
}
