/*
 * Lets the user start a board from a topic in two steps held in a ViewFlipper. The first child
 * lists verticals: the suggested ones loaded from default_verticals.json, replaced by "topic"
 * search results from the search bar. Clicking a vertical sets the title, fetches related topics
 * and flips to the second child, where relatedTopicsCloud shows them. Changes in that cloud's
 * selection slide the bottom bar in or out, a bottom bar click creates the board through the
 * binder's listener, and a back press on the second child returns to the first. The view registers
 * as a back-press listener on its context while attached, so that context must be a
 * FlipboardActivity.
 */
package flipboard.gui.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.SectionSearchBar;
import flipboard.model.DefaultVerticals;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.TopicInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

public class BoardCreatorView extends FrameLayout implements FlipboardActivity.OnBackPressedListener,
        SectionSearchBar.SearchResultObserver, TopicPickerCloud.OnSelectedTopicsChangedListener,
        VerticalsRecyclerView.OnVerticalClickListener {

    ViewFlipper viewFlipper;
    SectionSearchBar searchBar;
    VerticalsRecyclerView verticalsRecyclerView;
    TextView titleTextView;
    TopicPickerCloud relatedTopicsCloud;
    View bottomBar;

    /**
     * Pixel height from a dimension resource, set by the binder; used as the distance the bottom
     * bar slides down to hide.
     */
    int bottomBarHeight;
    List<TopicInfo> suggestedVerticals;
    /**
     * The vertical clicked last; the bottom bar click sends it as the board's title and first id,
     * so it must be set before the bar can be used.
     */
    TopicInfo selectedTopic;
    /**
     * Optional; notified only after a board is created successfully.
     */
    OnCreateBoardListener createBoardListener;

    public BoardCreatorView(Context context) {
        super(context);
        init(context);
    }

    public BoardCreatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoardCreatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(2130903100, this);
        // Binding must come before the code below, which uses the bound fields.
        ButterKnife.bind(this);

        DefaultVerticals defaultVerticals = FlipboardManager.loadAssetJson(FlipboardManager.instance.appContext,
                "default_verticals.json", DefaultVerticals.class);
        // Kept so that resetTopics can restore the default list after a search.
        suggestedVerticals = defaultVerticals.suggested;

        verticalsRecyclerView.setOnVerticalClickListener(this);
        verticalsRecyclerView.setVerticals(suggestedVerticals);

        // Query text is forced to upper case and searches are typed as "vertical"; results arrive
        // in onSearchResults.
        searchBar.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        searchBar.setQueryType("vertical");
        searchBar.setSearchResultObserver(this);

        relatedTopicsCloud.setOnSelectedTopicsChangedListener(this);
    }

    @Override
    public final void onVerticalClick(TopicInfo vertical) {
        // The soft keyboard left open by the search bar is hidden before the view flips.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        selectedTopic = vertical;
        String topic = vertical.title;
        titleTextView.setText(topic);
        FlapClient.searchTopics(topic)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<TopicInfo>>() {
                    @Override
                    public void onNext(List<TopicInfo> verticals) {
                        // The cloud's measured width limits how wide each row of topic tags may
                        // be, so the cloud must already be measured; the flip happens only once
                        // results arrive.
                        relatedTopicsCloud.showTopics(verticals, relatedTopicsCloud.getMeasuredWidth());
                        viewFlipper.setDisplayedChild(1);
                    }
                });
        ((FlipboardActivity) getContext()).addOnBackPressedListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((FlipboardActivity) getContext()).addOnBackPressedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((FlipboardActivity) getContext()).removeOnBackPressedListener(this);
    }

    @Override
    public final void onSearchResults(List<SearchResultCategory> results, long time) {
        // Only items in categories named "topic" (in any case) become TopicInfo entries; other
        // categories are dropped, and no matches give an empty list.
        final List<TopicInfo> verticals = new ArrayList<>();
        for (SearchResultCategory category : results) {
            if (category.category.equalsIgnoreCase("topic")) {
                for (SearchResultItem item : category.searchResultItems) {
                    TopicInfo vertical = new TopicInfo();
                    vertical.feedType = "topic";
                    vertical.remoteid = (String) item.remoteid;
                    vertical.title = item.title;
                    verticals.add(vertical);
                }
            }
        }
        // setVerticals runs from the view's message queue on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                BoardCreatorView.this.verticalsRecyclerView.setVerticals(verticals);
            }
        });
    }

    /**
     * An empty search leaves the verticals currently shown unchanged.
     */
    @Override
    public final void onSearchEmpty(long timeMillis) {
    }

    @Override
    public final void resetTopics() {
        verticalsRecyclerView.setVerticals(suggestedVerticals);
    }

    @Override
    public final void onSelectedTopicsChanged(Map<String, TopicInfo> selectedTopics, TopicInfo topic, boolean selected) {
        // With no related topic selected the bar slides down by bottomBarHeight over 200 ms and
        // becomes GONE at the end; otherwise it is made VISIBLE at the start and slides back to 0.
        if (selectedTopics.isEmpty()) {
            bottomBar.animate().translationY(bottomBarHeight)
                    .setDuration(200L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            bottomBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            bottomBar.animate().translationY(0)
                    .setDuration(200L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    public void setOnCreateBoardListener(OnCreateBoardListener listener) {
        createBoardListener = listener;
    }

    @Override
    public final boolean handleBackPress() {
        boolean handled;
        // Only the second child consumes back: it flips to the first and passes an empty map to
        // onSelectedTopicsChanged to hide the bar; on the first child, false lets the activity
        // handle back.
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setDisplayedChild(0);
            onSelectedTopicsChanged(Collections.emptyMap(), null, false);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public interface OnCreateBoardListener {
        void onBoardCreated();
    }
}
