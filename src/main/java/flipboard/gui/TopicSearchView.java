/*
 * Lays out search-result topic tags left to right, wrapping them onto new lines and hiding every
 * tag past a set number of lines. setItem returns the old TopicTagView children to a pool and then
 * binds one view per result, reusing pooled views where it can. onMeasure decides line by line
 * which tags stay VISIBLE and which become GONE, and onLayout places the visible ones using the
 * same wrapping rule. The line limit and click listener are plain fields read later, so both
 * should be set before setItem and the next measure pass.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.SearchResultItem;
import flipboard.toolbox.RecycleBin;

import java.util.List;

/**
 * searching result item view, layout for tag items
 */
public class TopicSearchView extends FLViewGroup {
    private int itemSpacing;
    /**
     * Pool of detached tag views, keyed by class; setItem puts every current child into it and
     * takes views back out before creating new ones.
     */
    private final RecycleBin<Class> tagPool = new RecycleBin<>(1, 51);

    /**
     * Maximum number of tag lines; it starts at 0, which makes onMeasure hide every tag and report
     * zero height until it is set.
     */
    private int topicLineNumber;
    private OnClickListener topicClickListener;

    public TopicSearchView(Context context) {
        super(context);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_pixel);
        initPadding(context);
    }

    public TopicSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_pixel);
        initPadding(context);
    }

    public TopicSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_pixel);
        initPadding(context);
    }

    private void initPadding(Context context) {
        int paddingVertical = context.getResources().getDimensionPixelSize(R.dimen.one_pixel);
        int paddingHorizontal = context.getResources().getDimensionPixelSize(R.dimen.topic_tag_item_padding);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int topicLine = 1;
        int remainWidth = 0;
        int maxHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childTopic = getChildAt(i);
            // Once the limit is passed, each remaining child is hidden without being measured, so
            // the GONE children always form a tail of the list.
            if (topicLine > topicLineNumber) {
                childTopic.setVisibility(GONE);
            } else {
                childTopic.setVisibility(VISIBLE);
                measureChildView(childTopic, widthMeasureSpec, heightMeasureSpec);
                int lineWidth = remainWidth + getWidthWithMargins(childTopic);
                if (i == 0) {
                    // The first tag sets the height of line one, plus one spacing above and one
                    // below.
                    maxHeight = getHeightWithMargins(childTopic) + itemSpacing * 2;
                }
                if (lineWidth > maxWidth) {
                    // wrap to a new line
                    lineWidth = getWidthWithMargins(childTopic);
                    maxHeight += getHeightWithMargins(childTopic) + itemSpacing;
                    topicLine++;
                    // Example: with maxWidth 300, spacing 1, 100-pixel tags and a limit of 1, the
                    // third tag gives 202+100=302 > 300, so it wraps and topicLine becomes 2. Its
                    // added height is taken back and it is hidden, and the fourth tag is hidden at
                    // the top of the loop.
                    if (topicLine > topicLineNumber) {
                        maxHeight -= getHeightWithMargins(childTopic) + itemSpacing;
                        childTopic.setVisibility(GONE);
                    }
                }
                // remainWidth is where the next tag would start on this line, after one spacing
                // gap.
                remainWidth = lineWidth + itemSpacing;
            }
        }
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();

        int startY = getPaddingTop();
        int px = left;
        int py = startY;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Stops at the first hidden child, relying on onMeasure having hidden only a trailing
            // run of children.
            if (child.getVisibility() == GONE) {
                break;
            }
            // Wraps with the same width test as onMeasure, here against the padded right edge; the
            // new line starts one child height plus spacing lower.
            if (px + getWidthWithMargins(child) > right) {
                py += getHeightWithMargins(child) + itemSpacing;
                px = left;
            }
            // The value returned by layoutChildFromLeft is added to px as the advance, plus one
            // spacing gap before the next tag.
            px += layoutChildFromLeft(child, px, py, py + getHeightWithMargins(child), Gravity.CENTER_VERTICAL) + itemSpacing;
        }
    }

    public void setItem(List<SearchResultItem> topicList) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            tagPool.recycle(TopicTagView.class, child);
        }
        removeAllViews();

        if (topicList != null) {

            for (int i = 0; i < topicList.size(); i++) {
                SearchResultItem item = topicList.get(i);
                TopicTagView view = tagPool.obtain(TopicTagView.class, TopicTagView.class);
                // Only a newly created view gets the current click listener and the fixed-height
                // layout params; a pooled view keeps the listener it was given when first created.
                if (view == null) {
                    view = new TopicTagView(getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.topic_tag_item_height)));
                    view.setOnClickListener(topicClickListener);
                }

                view.setTopic(item.topic);
                // The result item is stored as the view tag, so the click listener can tell which
                // result was tapped from the clicked view.
                view.setTag(item);
                addView(view);
            }
        }
    }

    public void setTopicLineNumber(int topicLineNumber) {
        this.topicLineNumber = topicLineNumber;
    }

    public void setTopicClickListener(OnClickListener topicClickListener) {
        this.topicClickListener = topicClickListener;
    }
}
