/*
 * Holds the topics, the selection and three sets of rows for TopicPickerCloud, and packs topics
 * greedily into rows with fillRow, measuring each title's label once. addTopics appends to the
 * original rows and tells the adapter exactly which rows changed or were inserted. setDisplayState
 * switches which rows getCurrentRows returns and reports a full data change.
 */
package flipboard.gui.board;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLViewGroup;
import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout 0 or more TopicInfos into TopicRows that can all fit on the same line without wrapping.
 * This class contains the bulk of the row layout functionality for TopicPickerCloud, which is a
 * RecyclerView whose entire job is to display a list of TopicRows.
 */
public class TopicPickerList {
    final List<TopicInfo> topics = new ArrayList<>();
    /**
     * Keyed by remoteid; TopicPickerCloud.getSelectedTopics hands out this same map.
     */
    final Map<String, TopicInfo> selectedTopics = new HashMap<>();
    /**
     * Measured label width, margins included, keyed by title.
     */
    private final Map<String, Integer> labelWidthCache = new HashMap<>();
    final List<ItemRow> originalRows = new ArrayList<>();
    /**
     * Holds the same row objects as originalRows; its last row is the one addTopics tops up.
     */
    final List<TopicRow> allRows = new ArrayList<>();
    final List<ItemRow> searchResultRows = new ArrayList<>();
    /**
     * Topics selected while search results were shown; consumed by
     * TopicPickerCloud.showOriginalList.
     */
    final List<TopicInfo> pendingSearchTopics = new ArrayList<>();
    final Set<String> selectedIds = new HashSet<>();

    DisplayState displayState = DisplayState.ORIGINAL_LIST;

    public interface ItemRow {}

    public static class TopicRow implements ItemRow {
        final List<TopicInfo> tags = new ArrayList<>(4);
        int rowWidth = 0;

        public TopicRow() {
        }
    }

    enum DisplayState {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL
    }

    private RecyclerView.Adapter adapter;
    private int maxRowWidth;
    private TextView measureView;

    public TopicPickerList(RecyclerView.Adapter adapter, int parentWidth) {
        this.adapter = adapter;

        FlipboardApplication app = FlipboardApplication.instance;
        LayoutInflater inflater = LayoutInflater.from(app);
        // The same row layout TopicPickerCloud inflates is inflated here only to read its
        // horizontal padding and to give the measuring label a row's layout params; e.g.
        // parentWidth 1080 with 24 px padding each side gives maxRowWidth 1032.
        ViewGroup dummyParent = (ViewGroup) inflater.inflate(2130903101, null);
        measureView = (TextView) inflater.inflate(2130903102, dummyParent, false);

        int padding = dummyParent.getPaddingLeft() + dummyParent.getPaddingRight();
        maxRowWidth = parentWidth - padding;
    }

    final void setDisplayState(DisplayState state) {
        this.displayState = state;
        adapter.notifyDataSetChanged();
    }

    public final List<ItemRow> getCurrentRows() {
        List<ItemRow> currentRows;
        switch (displayState) {
            case HIDE_ALL:
                currentRows = Collections.emptyList();
                break;
            case SEARCH_RESULTS:
                currentRows = searchResultRows;
                break;
            default:
                currentRows = originalRows;
                break;
        }
        return currentRows;
    }

    public final void addTopics(List<TopicInfo> list) {
        if (list != null) {
            topics.addAll(list);

            List<TopicInfo> newTopics = new ArrayList<>(list);
            Iterator<TopicInfo> it = newTopics.iterator();
            while (it.hasNext()) {
                TopicInfo topic = it.next();
                // Topics that arrive already selected go into selectedTopics.
                if (topic.isSelected) {
                    selectedTopics.put(topic.remoteid, topic);
                }
            }

            // The last row is filled first, so new topics start a fresh row only after it has run
            // out of room; its index in originalRows is reported as changed.
            if (!allRows.isEmpty()) {
                TopicRow lastRow = allRows.get(allRows.size() - 1);
                if (fillRow(lastRow, newTopics)) {
                    adapter.notifyItemChanged(indexOfRow(lastRow));
                }
            }

            int size = originalRows.size();
            int count = 0;
            while (!newTopics.isEmpty()) {
                TopicRow row = new TopicRow();
                fillRow(row, newTopics);
                allRows.add(row);
                originalRows.add(row);
                count++;
            }
            // count is 0 when every new topic fit the last row or was too wide.
            adapter.notifyItemRangeInserted(size, count);
        }
    }

    /**
     * Moves topics from the front of the list into row while they fit, and returns whether any was
     * added. A topic wider than maxRowWidth is removed and never shown. The first topic that would
     * overflow, or any topic after the fourth tag, stops the scan and stays in the list, so order
     * is kept; e.g. maxRowWidth 500 with widths 200, 250 and 100 adds the first two (450) and
     * stops at the third (550).
     */
    final boolean fillRow(TopicRow row, List<TopicInfo> topics) {
        boolean addedTopic = false;
        Iterator<TopicInfo> it = topics.iterator();
        while (it.hasNext()) {
            TopicInfo topic = it.next();
            Integer width = labelWidthCache.get(topic.title);
            if (width == null) {
                measureView.setText(topic.title);
                // UNSPECIFIED specs measure the label at its natural size.
                measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                width = FLViewGroup.getWidthWithMargins(measureView);
                labelWidthCache.put(topic.title, width);
            }
            if (width > maxRowWidth) {
                it.remove();
            } else {
                int updatedRowWidth = width + row.rowWidth;
                if (row.tags.size() >= 4 || updatedRowWidth > maxRowWidth) {
                    break;
                }
                it.remove();
                row.tags.add(topic);
                row.rowWidth = updatedRowWidth;
                addedTopic = true;
            }
        }

        return addedTopic;
    }

    private int indexOfRow(ItemRow rowToFind) {
        // Searches by identity from the end and returns -1 when the row is not in originalRows.
        for (int i = originalRows.size() -1; i >= 0; i--) {
            if (originalRows.get(i) == rowToFind) {
                return i;
            }
        }
        return -1;
    }
}
