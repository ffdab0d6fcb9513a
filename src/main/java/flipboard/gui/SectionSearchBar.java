package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.FLSearchManager;
import flipboard.service.Flap;

import java.util.List;

/**
 * Search field of the topic pickers: a moment after the user stops typing it searches the server
 * for sections and hands the categories found to its observer; clearing the text resets it.
 */
public class SectionSearchBar extends FLSearchEditText {
    /** Wait after the last key before searching */
    static final long SEARCH_DELAY_MS = 300;

    public interface SearchResultObserver {
        /** The categories found by the search started at startTime (ms). Called off the main thread. */
        void onSearchResults(List<SearchResultCategory> results, long startTime);

        /** The search started at startTime found nothing or failed. Called off the main thread. */
        void onSearchEmpty(long startTime);

        /** The text was cleared. */
        void resetTopics();
    }

    private final FLSearchManager searchManager = new FLSearchManager();
    private SearchResultObserver searchResultObserver;
    private String queryType;
    /** The query of the latest search; answers to older ones are dropped */
    private volatile String currentQuery;

    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            final String query = getText().toString().trim();
            final long startTime = System.currentTimeMillis();
            currentQuery = query;
            searchManager.search(query, Flap.SearchType.MEDIUM2, new Flap.SearchObserver() {
                @Override
                public void onCategories(String q, List<SearchResultCategory> categories) {
                    if (searchResultObserver != null && q.equals(currentQuery)) {
                        if (categories == null || categories.isEmpty()) {
                            searchResultObserver.onSearchEmpty(startTime);
                        } else {
                            searchResultObserver.onSearchResults(categories, startTime);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, String q, long requestId) {
                    if (searchResultObserver != null && q.equals(currentQuery)) {
                        searchResultObserver.onSearchEmpty(startTime);
                    }
                }

                @Override
                public void onComplete(String q, long requestId) {
                }

                @Override
                public void onItem(String q, SearchResultItem item) {
                }

                @Override
                public void onMoreResults(String q, List<SearchResultCategory> categories, String pageKey, long requestId) {
                }
            }, queryType);
        }
    };

    public SectionSearchBar(Context context) {
        super(context);
        init();
    }

    public SectionSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectionSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable text) {
                removeCallbacks(searchRunnable);
                if (FLSearchManager.isValidQuery(text.toString())) {
                    postDelayed(searchRunnable, SEARCH_DELAY_MS);
                } else {
                    currentQuery = null;
                    if (searchResultObserver != null) {
                        searchResultObserver.resetTopics();
                    }
                }
            }
        });
    }

    public void setSearchResultObserver(SearchResultObserver searchResultObserver) {
        this.searchResultObserver = searchResultObserver;
    }

    /** The kind of sections searched for, handed to the search as its tag. */
    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }
}
