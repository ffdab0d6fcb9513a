package flipboard.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.FLSearchManager;
import flipboard.service.Flap;
import flipboard.util.ActivityUtil;

import java.util.List;

/**
 * The search screens' box and list of results: a moment after the user stops typing it searches
 * the server for sections, topics and people; tapping a result opens it. The box and the list are
 * its children in the layout (search_box_2, search_list_2).
 */
public class FLSearchView extends LinearLayout {
    static final long SEARCH_DELAY_MS = 300;

    FLSearchEditText searchBox;
    private SearchListAdapter adapter;
    private final FLSearchManager searchManager = new FLSearchManager();
    /** The query of the latest search; answers to older ones are dropped */
    private volatile String currentQuery;

    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            currentQuery = searchBox.getText().toString().trim();
            searchManager.search(currentQuery, Flap.SearchType.MEDIUM2, new Flap.SearchObserver() {
                @Override
                public void onCategories(final String query, final List<SearchResultCategory> categories) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (query.equals(currentQuery)) {
                                for (SearchResultCategory category : categories) {
                                    adapter.addItems(category.searchResultItems);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onComplete(String query, long requestId) {
                }

                @Override
                public void onItem(String query, SearchResultItem item) {
                }

                @Override
                public void onMoreResults(String query, List<SearchResultCategory> categories, String pageKey, long requestId) {
                }

                @Override
                public void onFailure(Throwable e, String query, long requestId) {
                }
            }, null);
        }
    };

    public FLSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchBox = (FLSearchEditText) findViewById(R.id.search_box_2);
        ListView searchList = (ListView) findViewById(R.id.search_list_2);
        adapter = new SearchListAdapter(getContext());
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResultItem item = adapter.getItem(position);
                ActivityUtil.openSectionById(getContext(), String.valueOf(item.remoteid), item.title, item.service, item.imageURL, "search");
            }
        });
        searchBox.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable text) {
                removeCallbacks(searchRunnable);
                currentQuery = null;
                adapter.clearItems();
                if (FLSearchManager.isValidQuery(text.toString())) {
                    postDelayed(searchRunnable, SEARCH_DELAY_MS);
                }
            }
        });
    }

    public void setSearchQuery(String query) {
        searchBox.setText(query);
        searchBox.setSelection(query.length());
    }

    public void clearSearchQuery() {
        searchBox.setText("");
    }

    /** Back first clears the query; true when it did. */
    public boolean consumeBackPress() {
        if (searchBox.length() == 0) {
            return false;
        }
        clearSearchQuery();
        return true;
    }

    public void saveState(Bundle outState) {
        outState.putString("search_query", searchBox.getText().toString());
    }

    public void restoreState(Bundle savedInstanceState) {
        String query = savedInstanceState.getString("search_query");
        if (query != null) {
            setSearchQuery(query);
        }
    }

    /** Drops a search still waiting and the answer of one under way. */
    public void destroy() {
        removeCallbacks(searchRunnable);
        currentQuery = null;
    }
}
