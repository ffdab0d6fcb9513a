/*
 * Stacks TopicTagRow children vertically, each row filled with as many topics as fit across the
 * width. Every measure pass discards the old rows and converts the FeedSectionLink list to
 * TopicInfo. It then builds rows one at a time, feeding each row the topics the previous one left
 * unused, until none remain or maxRows is reached. gravity defaults to CENTER, can be overridden
 * from the TopicTagList styleable attribute at index 0 through Barber, and is copied to every row.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.FeedSectionLink;
import flipboard.model.TopicInfo;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of topic rows, optionally limited to given number of rows (maxRows).
 */
public class TopicTagList extends FLViewGroup {
    private int itemSpacing;
    private int maxRows = Integer.MAX_VALUE;
    private List<FeedSectionLink> topics;
    private SelectableTopicTagView.OnTopicClickedListener topicClickedListener;
    int gravity = Gravity.CENTER;

    public TopicTagList(Context context) {
        super(context);
        applyAttributes(null);
    }

    public TopicTagList(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public TopicTagList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    public TopicTagList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Barber styling runs from every constructor; with null attrs it only records the view as
        // styled and leaves gravity at its default.
        Barber.style(this, attrs, R.styleable.TopicTagList);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_pixel);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * The list is read on each measure pass, so it must be set before the view is measured;
     * setting it does not itself request a new layout.
     */
    public void setTopics(List<FeedSectionLink> topics) {
        this.topics = topics;
    }
    
    public void setOnTopicClickedListener(SelectableTopicTagView.OnTopicClickedListener listener) {
        topicClickedListener = listener;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are rebuilt from scratch on each pass, so previously created row views and their
        // listeners are dropped.
        removeAllViews();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getPaddingBottom() + getPaddingTop();

        int rowsShown = 0;
        List<FeedSectionLink> topicLinks = this.topics;
        List<TopicInfo> topics = new ArrayList<>(topicLinks.size());
        for (FeedSectionLink link : topicLinks) {
            topics.add(new TopicInfo(link));
        }
        // A row always accepts its first topic when it has positive width, so each turn of this
        // loop then shortens the list by at least one.
        while (!topics.isEmpty() && rowsShown < maxRows) {
            // Measure row
            TopicTagRow row = new TopicTagRow(getContext());
            row.gravity = gravity;
            row.topics = topics;
            row.unusedTopics.clear();
            row.setOnTopicClickedListener(topicClickedListener);
            // Each row gets the exact width and an unlimited height, so the row decides for itself
            // how many topics fit.
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            addView(row);
            topics = row.getUnusedTopics();
            rowsShown++;
            height += row.getMeasuredHeight() + itemSpacing;
        }
        if (getChildCount() > 0) {
            // Removes the spacing added after the last row; for example, three 40-pixel rows with
            // spacing 1 and no padding give 122.
            height -= itemSpacing;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // The returned row height plus spacing moves y down for the next row, matching the
            // heights summed in onMeasure.
            y += layoutChildFromTop(row, y, left, right, Gravity.CENTER) + itemSpacing;
        }
    }

}
