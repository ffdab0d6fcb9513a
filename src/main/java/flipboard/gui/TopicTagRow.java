/*
 * Fills one horizontal row with topic tags inflated from a layout, in list order, until the width
 * runs out, and hands the rest back through getUnusedTopics. The caller sets topics and gravity
 * before measuring. onMeasure inflates and adds the tags that fit and totals their width in
 * contentWidth. onLayout then uses that total to align the row left, right or centered.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.List;

public class TopicTagRow extends FLViewGroup {
    int contentWidth;
    int itemSpacing;
    /**
     * Input list; it is only read, in onMeasure, and never modified here.
     */
    List<TopicInfo> topics;
    /**
     * Topics that did not fit, in their original order; TopicTagList passes this list on as the
     * next row's input.
     */
    List<TopicInfo> unusedTopics;

    private SelectableTopicTagView.OnTopicClickedListener topicClickedListener;

    public TopicTagRow(Context context) {
        super(context);
        init();
    }

    public TopicTagRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicTagRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_pixel);
        unusedTopics = new ArrayList<>(7);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnTopicClickedListener(SelectableTopicTagView.OnTopicClickedListener listener) {
        this.topicClickedListener = listener;
    }

    public List<TopicInfo> getUnusedTopics() {
        return unusedTopics;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = 0;
        // One spacing gap is reserved at each end of the row.
        int availableWidth = width - itemSpacing * 2;
        int i = 0;
        for (int topicCount = topics.size(); i < topicCount; i++) {
            TopicInfo topic = topics.get(i);
            // After the first topic that does not fit, availableWidth is set to 0, so every later
            // topic goes straight to unusedTopics and order is kept even when a smaller tag would
            // fit.
            if (availableWidth <= 0) {
                unusedTopics.add(topic);
            } else {
                SelectableTopicTagView topicView = (SelectableTopicTagView) View.inflate(getContext(), R.layout.detail_toc_item, null);
                topicView.setTopicTag(topic);
                topicView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int measuredWidth = topicView.getMeasuredWidth();

                // The first topic is always accepted, even when wider than the row. Example: width
                // 200 and spacing 1 leave 198; tags of 80 and 90 fit (198-81=117, then 117-91=26),
                // a tag of 50 does not, and contentWidth becomes 80+90+1=171.
                if (i == 0 || measuredWidth <= availableWidth) {
                    topicView.setOnTopicClickedListener(topicClickedListener);
                    addView(topicView);
                    height = Math.max(height, topicView.getMeasuredHeight());
                    availableWidth -= (itemSpacing + measuredWidth);
                    contentWidth += measuredWidth;
                } else {
                    unusedTopics.add(topic);
                    availableWidth = 0;
                }
            }
        }
        contentWidth += itemSpacing * (getChildCount() - 1);

        setMeasuredDimension(width, height);
    }

    /**
     * Compared with Gravity.LEFT and Gravity.RIGHT; any other value, including CENTER, centers the
     * row.
     */
    int gravity;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft;
        int remainWidth = r - l;

        if (gravity == Gravity.LEFT) {
            childLeft = getPaddingLeft() + itemSpacing;

        } else if (gravity == Gravity.RIGHT) {
            // For RIGHT, childLeft holds the right edge of the next tag, so tags are placed right
            // to left and the first topic ends up rightmost.
            childLeft = remainWidth - getPaddingRight() - itemSpacing;

        } else {
            // With the example above, a 200-pixel row puts the first tag at (200-171)/2 = 14, plus
            // the left padding.
            childLeft = (remainWidth - contentWidth) / 2 + getPaddingLeft();
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (gravity == Gravity.RIGHT) {
                int childRight = childLeft;
                int childWidth = child.getMeasuredWidth();
                // Each child is laid out from y 0 down to its own measured height.
                childRight -= layoutChildFromLeft(child, childRight - childWidth, 0, child.getMeasuredHeight(), Gravity.CENTER);
                childLeft = childRight - itemSpacing;
            } else {
                childLeft += layoutChildFromLeft(child, childLeft, 0, child.getMeasuredHeight(), Gravity.CENTER) + itemSpacing;
            }
        }
    }
}
