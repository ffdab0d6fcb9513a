package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import flipboard.app.R;
import flipboard.model.FirstLaunchTopicInfo;
import flipboard.model.Magazine;
import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The rows of the topic picker: a header, the top magazine row and rows of topic tags, filled a
 * batch at a time from the queue of topics; or the rows of a search; and what the user picked.
 */
public class PickerList {
    public enum DisplayState {ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL}

    public enum TopMagazineRowDisplay {HIDDEN, PUBLISHERS, PRESELECTED}

    /** Rows added by one loadMoreRows */
    static final int ROW_BATCH = 10;

    public interface ItemRow {
        /** 0 topic row, 1 magazine row, 2 header (TopicMagazinePickerCloud's view types) */
        int getViewType();
    }

    public static class TopicRow implements ItemRow {
        public final List<TopicInfo> topics = new ArrayList<>();

        @Override
        public int getViewType() {
            return 0;
        }
    }

    public static class MagazineRow implements ItemRow {
        public final List<Magazine> magazines = new ArrayList<>();
        public String title;
        public boolean loading;
        public boolean isPublisherRow;
        public int scrollPosition;

        @Override
        public int getViewType() {
            return 1;
        }
    }

    static class HeaderRow implements ItemRow {
        @Override
        public int getViewType() {
            return 2;
        }
    }

    final TopMagazineRowDisplay topMagazineRowDisplay;
    private final Paint tagPaint = new Paint();
    private final int tagPadding;
    private final int width;
    /** Told of every change of the rows shown; the cloud's adapter */
    RecyclerView.Adapter adapter;
    FirstLaunchTopicInfo topicInfo;
    DisplayState displayState = DisplayState.ORIGINAL_LIST;
    MagazineRow publisherMagazineRow;

    public final List<ItemRow> rows = new ArrayList<>();
    public final List<TopicRow> topicRows = new ArrayList<>();
    final List<MagazineRow> magazineRows = new ArrayList<>();
    public final List<TopicRow> searchResultRows = new ArrayList<>();
    /** The topics placed in rows, in order */
    public final List<TopicInfo> topics = new ArrayList<>();
    /** The topics waiting for a row */
    final Queue<TopicInfo> topicQueue = new LinkedList<>();
    final List<TopicInfo> thirdTrancheTopics = new ArrayList<>();
    final List<TopicInfo> hierarchyTopics = new ArrayList<>();
    final Set<String> followedSectionIds = new HashSet<>();

    public final Map<String, TopicInfo> selectedTopics = new LinkedHashMap<>();
    final Map<String, Magazine> selectedMagazines = new LinkedHashMap<>();
    final Queue<TopicInfo> selectedTopicQueue = new LinkedList<>();
    /** Topics picked among search results, not yet moved into the list */
    public final List<TopicInfo> selectedSearchTopics = new ArrayList<>();
    /** Ids of all topics picked among search results */
    public final Set<String> searchSelectedIds = new HashSet<>();

    public PickerList(Context context, boolean isTablet, TopMagazineRowDisplay topMagazineRowDisplay) {
        this.topMagazineRowDisplay = topMagazineRowDisplay;
        // Tags are 12dp capitals, as TopicTagView draws them
        tagPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics()));
        tagPadding = context.getResources().getDimensionPixelSize(R.dimen.topic_tag_item_padding);
        width = context.getResources().getDisplayMetrics().widthPixels - 2 * tagPadding;
    }

    public List<? extends ItemRow> getRows() {
        switch (displayState) {
            case SEARCH_RESULTS:
                return searchResultRows;
            case HIDE_ALL:
                return Collections.emptyList();
            default:
                return rows;
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        notifyChanged();
    }

    private void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** A list built anew shows no topic yet. */
    void prepareTopics() {
        topics.clear();
    }

    void prepareRows() {
        rows.clear();
        topicRows.clear();
        addHeaderRows();
        addTopMagazineRows();
    }

    public void addHeaderRows() {
        rows.add(new HeaderRow());
    }

    public void addTopMagazineRows() {
        if (topMagazineRowDisplay == TopMagazineRowDisplay.PUBLISHERS && publisherMagazineRow != null) {
            magazineRows.add(publisherMagazineRow);
            rows.add(publisherMagazineRow);
        }
    }

    /** Queues the topics not yet in the list and not followed already. */
    void addTopics(List<TopicInfo> newTopics) {
        for (TopicInfo topic : newTopics) {
            if (!followedSectionIds.contains(topic.remoteid) && !topics.contains(topic) && !topicQueue.contains(topic)) {
                topicQueue.add(topic);
            }
        }
    }

    /** Puts the next batch of queued topics into rows; when the queue runs out, the third tranche and then the hierarchy follow. */
    void loadMoreRows() {
        if (topicQueue.isEmpty()) {
            addTopics(thirdTrancheTopics);
            thirdTrancheTopics.clear();
            if (topicQueue.isEmpty()) {
                addTopics(hierarchyTopics);
                hierarchyTopics.clear();
            }
        }
        List<TopicInfo> batch = new ArrayList<>(topicQueue);
        int added = 0;
        while (!batch.isEmpty() && added < ROW_BATCH) {
            TopicRow row = new TopicRow();
            fillRow(row, batch);
            topics.addAll(row.topics);
            topicQueue.removeAll(row.topics);
            topicRows.add(row);
            rows.add(row);
            added++;
        }
        if (added > 0 && displayState == DisplayState.ORIGINAL_LIST) {
            notifyChanged();
        }
    }

    /** Moves from the front of remaining as many topics as fit on one line (at least one, at most four). */
    public void fillRow(TopicRow row, List<TopicInfo> remaining) {
        float space = width;
        while (!remaining.isEmpty() && row.topics.size() < 4) {
            TopicInfo topic = remaining.get(0);
            float tagWidth = tagPaint.measureText(String.valueOf(topic.title).toUpperCase(Locale.getDefault())) * 1.1f + 3 * tagPadding;
            if (!row.topics.isEmpty() && tagWidth > space) {
                break;
            }
            space -= tagWidth;
            row.topics.add(remaining.remove(0));
        }
    }
}
