/*
 * Shows a TopicPickerList as a vertical RecyclerView, one TopicTagView per topic, and lets the
 * user toggle topics on and off. showTopics must come first: it builds the TopicPickerList for the
 * given width and attaches the adapter. After that, addTopics, showSearchResults, showOriginalList
 * and hideAll change the list's rows or display state, and the list notifies the adapter. Tapping
 * a tag updates the list's selectedTopics map, which getSelectedTopics returns as is, and reports
 * each change to the OnSelectedTopicsChangedListener. Topics picked while search results are shown
 * are kept aside and move into the original list when it returns.
 */
package flipboard.gui.board;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.gui.TopicTagView;
import flipboard.gui.recyclerutil.FooterRecyclerViewAdapter;
import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A RecyclerView that shows topics as rows of TopicTagViews, each row filled up to the available width.
 */
public class TopicPickerCloud extends RecyclerView {

    /**
     * Layout inflated for each row; set by showTopics, so no row holder can be created before that
     * call.
     */
    int rowLayoutRes;
    TopicPickerList topicPickerList;
    private TopicPickerListAdapter adapter;

    /**
     * Takes the place of the view's normal touch listener; see dispatchTouchEvent.
     */
    private View.OnTouchListener touchListener;
    final Set<String> boundTopicIds = new HashSet<>();

    OnSelectedTopicsChangedListener selectedTopicsListener;

    public TopicPickerCloud(Context context) {
        super(context);
        init(context);
    }

    public TopicPickerCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopicPickerCloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
        setOverScrollMode(OVER_SCROLL_NEVER);
        adapter = new TopicPickerListAdapter();
    }

    public final void showTopics(List<TopicInfo> topics, int parentWidth) {
        rowLayoutRes = 2130903101;
        // A new list replaces any previous one, so earlier topics and selections are dropped;
        // parentWidth minus the row padding becomes the row width limit.
        topicPickerList = new TopicPickerList(adapter, parentWidth);
        if (!topicPickerList.topics.isEmpty()) {
            topicPickerList.topics.clear();
            topicPickerList.selectedTopics.clear();
            topicPickerList.originalRows.clear();
            topicPickerList.allRows.clear();
        }
        topicPickerList.addTopics(topics);
        setAdapter(adapter);
    }

    public final void addTopics(List<TopicInfo> topics) {
        topicPickerList.addTopics(topics);
    }

    public void setOnSelectedTopicsChangedListener(OnSelectedTopicsChangedListener listener) {
        selectedTopicsListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before normal dispatch, but its return value is ignored,
        // so it cannot consume events.
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void showSearchResults(List<TopicInfo> topics) {
        TopicPickerList topicPickerList = this.topicPickerList;
        List<TopicInfo> remaining = new ArrayList<>(topics);
        // Topics already selected in the list, matched by remoteid, are marked so their tags
        // appear selected in the results.
        for (TopicInfo topic : remaining) {
            if (topicPickerList.selectedTopics.containsKey(topic.remoteid)) {
                topic.isSelected = true;
            }
        }
        topicPickerList.searchResultRows.clear();
        // Each fillRow call on a fresh row removes at least one topic (it either fits the empty
        // row or is too wide and dropped), so the loop ends.
        while (!remaining.isEmpty()) {
            TopicPickerList.TopicRow row = new TopicPickerList.TopicRow();
            topicPickerList.fillRow(row, remaining);
            topicPickerList.searchResultRows.add(row);
        }
        topicPickerList.setDisplayState(TopicPickerList.DisplayState.SEARCH_RESULTS);
    }

    public final void showOriginalList() {
        TopicPickerList topicPickerList = this.topicPickerList;
        if (!topicPickerList.pendingSearchTopics.isEmpty()) {
            // Topics picked from search results move to the front of the original list
            for (TopicInfo topic : topicPickerList.pendingSearchTopics) {
                topicPickerList.selectedIds.add(topic.remoteid);
                String remoteid = topic.remoteid;
                if (remoteid != null) {
                    // Only the first earlier copy with the same remoteid is removed, and a null
                    // remoteid is never matched; e.g. topics [A, B, C] with pending [C, D] become
                    // [A, B], then [C, D, A, B] after the prepend.
                    Iterator<TopicInfo> it = topicPickerList.topics.iterator();
                    while (it.hasNext()) {
                        if (remoteid.equals(it.next().remoteid)) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
            topicPickerList.topics.addAll(0, topicPickerList.pendingSearchTopics);
            // Rows are rebuilt from scratch because the topic order changed; allRows and
            // originalRows get the same row objects.
            topicPickerList.allRows.clear();
            topicPickerList.originalRows.clear();
            List<TopicInfo> remaining = new ArrayList<>(topicPickerList.topics);
            while (!remaining.isEmpty()) {
                TopicPickerList.TopicRow row = new TopicPickerList.TopicRow();
                topicPickerList.fillRow(row, remaining);
                topicPickerList.allRows.add(row);
                topicPickerList.originalRows.add(row);
            }
            topicPickerList.pendingSearchTopics.clear();
        }
        // setDisplayState notifies the adapter, so the view redraws from originalRows.
        topicPickerList.searchResultRows.clear();
        topicPickerList.setDisplayState(TopicPickerList.DisplayState.ORIGINAL_LIST);
    }

    public final void hideAll() {
        topicPickerList.setDisplayState(TopicPickerList.DisplayState.HIDE_ALL);
    }

    public Map<String, TopicInfo> getSelectedTopics() {
        return topicPickerList.selectedTopics;
    }

    public interface OnSelectedTopicsChangedListener {
        void onSelectedTopicsChanged(Map<String, TopicInfo> selectedTopics, TopicInfo topic, boolean selected);
    }

    class TopicRowViewHolder extends RecyclerView.ViewHolder {

        List<TopicTagView> tagViews;

        public TopicRowViewHolder(View itemView, OnClickListener rowClickListener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            for (TopicTagView topicTagView : tagViews) {
                topicTagView.setOnClickListener(rowClickListener);
                topicTagView.selectable = true;
            }
        }
    }

    class TopicPickerListAdapter extends FooterRecyclerViewAdapter<RecyclerView.ViewHolder> {

        /**
         * Toggles the tapped topic, read from the view tag set in onBindRegularViewHolder;
         * selection is keyed by remoteid.
         */
        final OnClickListener rowClickListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                TopicInfo tag = (TopicInfo) v.getTag();
                boolean isSelected;

                TopicPickerList topicPickerList = TopicPickerCloud.this.topicPickerList;
                if (topicPickerList.selectedTopics.containsKey(tag.remoteid)) {
                    isSelected = false;
                    TopicInfo removed = topicPickerList.selectedTopics.remove(tag.remoteid);
                    if (removed != null) {
                        removed.isSelected = false;
                    }
                    // In search mode the topic is also tracked as pending for showOriginalList;
                    // List.remove matches it by equals.
                    if (topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        topicPickerList.pendingSearchTopics.remove(tag);
                    }
                } else {
                    isSelected = true;
                    topicPickerList.selectedTopics.put(tag.remoteid, tag);
                    if (topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        topicPickerList.pendingSearchTopics.add(tag);
                    }
                }
                tag.isSelected = isSelected;

                // The listener receives the live selectedTopics map, not a copy.
                if (selectedTopicsListener != null) {
                    selectedTopicsListener.onSelectedTopicsChanged(topicPickerList.selectedTopics, tag, tag.isSelected);
                }

                v.setSelected(tag.isSelected);
            }
        };

        @Override
        public final int getRegularItemViewType(int position) {
            topicPickerList.getCurrentRows().get(position);
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(rowLayoutRes, parent, false);
            return new TopicRowViewHolder(view, rowClickListener);
        }

        @Override
        public final void onBindRegularViewHolder(RecyclerView.ViewHolder holder, int position) {
            TopicRowViewHolder topicRowViewHolder = (TopicRowViewHolder) holder;
            // Slot i shows the row's topic i and slots past the row's size are GONE; e.g. a
            // two-topic row shows slots 0 and 1 and hides 2 and 3.
            List<TopicInfo> rowTopics = ((TopicPickerList.TopicRow) topicPickerList.getCurrentRows().get(position)).tags;
            int i;
            for (i = 0; i < topicRowViewHolder.tagViews.size(); i++) {
                TopicTagView topicTagView = topicRowViewHolder.tagViews.get(i);
                if (i < rowTopics.size()) {
                    TopicInfo topicInfo = rowTopics.get(i);
                    boundTopicIds.add(topicInfo.remoteid);
                    topicTagView.setTag(topicInfo);
                    topicTagView.setTopic(topicInfo.title);
                    // Sets the selected look from the topic itself, since a recycled holder may
                    // still show the look of the topic it held before.
                    topicTagView.setSelected(topicInfo.isSelected);
                    topicTagView.setVisibility(View.VISIBLE);
                } else {
                    topicTagView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public final int getRegularItemCount() {
            // HIDE_ALL makes this 0, leaving only the footer.
            return topicPickerList.getCurrentRows().size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            View convertView = new View(parent.getContext());
            // A full-width blank spacer whose height comes from the same dimension resource that
            // BoardCreatorView reads into bottomBarHeight.
            convertView.setLayoutParams(new RecyclerView.LayoutParams(-1, parent.getResources().getDimensionPixelSize(2131689954)));
            return new RecyclerView.ViewHolder(convertView) {};
        }
    }
}
