/*
 * Lays out a one-line section header: a title, or a fallback title when the title is not visible,
 * followed by an optional action view, each vertically centred. onFinishInflate must run before
 * measuring because it looks up the three children by id. onMeasure measures the action view first
 * so the title gets the width that remains, and it shrinks the title's text size when the title
 * would overflow. onLayout then places the children from their measured sizes, pinning the title
 * to the right edge when RTL is enabled.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.util.FlipboardUtil;

public class SectionTitleView extends ViewGroup {

    private View titleView;
    private View fallbackTitleView;
    private View actionView;

    /**
     * Read from a dimension resource when the view is constructed; onMeasure uses it as the
     * smallest pixel text size the title may be shrunk to.
     */
    private final int spacing = getResources().getDimensionPixelSize(2131689553);

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        fallbackTitleView = findViewById(R.id.fallback_title);
        actionView = findViewById(R.id.action);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // Children may be at most the padded height, clamped at 0 so a padding larger than the
        // given size never produces a negative spec.
        int exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST);

        if (actionView.getVisibility() != GONE) {
            // The action is measured before the title so its width can be reserved; the title only
            // gets what is left.
            actionView.measure(widthMeasureSpec, exactHeightMeasureSpec);
        }

        int usedWidth = getPaddingLeft() + getPaddingRight() + actionView.getMeasuredWidth();
        int desiredHeight = actionView.getMeasuredHeight();
        // Width left for the title after both paddings and the action view; both title branches
        // measure against this value.
        int availableWidth = width - usedWidth;

        int desiredWidth;
        if (titleView.getVisibility() == VISIBLE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactHeightMeasureSpec);

            // If it doesn't fit the bounds, dynamically change the text size to fit.
            if (titleView.getMeasuredWidth() > availableWidth) {
                FLTextIntf fLTextView = (FLTextIntf) titleView;
                // Reduce to a size where the same length should fit where this measurement fit,
                // and to avoid text being so small it hurts, don't go below spacing.
                int newSize = Math.max((int) ((double) fLTextView.getTextSize() * availableWidth / titleView.getMeasuredWidth()), spacing);
                fLTextView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                // Measures again, capped at the available width, because the proportional size is
                // an estimate and the cap keeps the result inside the bounds.
                titleView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), exactHeightMeasureSpec);
            }

            usedWidth += titleView.getMeasuredWidth();
        } else {
            fallbackTitleView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), exactHeightMeasureSpec);
            usedWidth += fallbackTitleView.getMeasuredWidth();
        }

        int exactWidth = width;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // When the parent does not fix the width, the view wraps its content: paddings plus
            // the action width plus the title width.
            exactWidth = usedWidth;
        }
        int exactHeight = height;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // When the height is not fixed, it comes from the action view's measured height alone;
            // the title's height is not considered.
            exactHeight = desiredHeight;
        }

        setMeasuredDimension(exactWidth, exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int rightEdge = r - l - getPaddingRight();

        // Holds the full height of the view, so each child's top becomes (height - childHeight) /
        // 2. Example: a 48px row with a 20px child places it at y = 14.
        int yCenter = b - t;

        if (titleView.getVisibility() == VISIBLE) {
            int y = (yCenter - titleView.getMeasuredHeight()) / 2;
            // In RTL the title is placed against the right padding and x is not advanced, so the
            // action view still starts at the left padding.
            if (FlipboardUtil.isRtlEnabled()) {
                titleView.layout(rightEdge - titleView.getMeasuredWidth(), y, rightEdge, y + titleView.getMeasuredHeight());
            } else {
                titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
                x += titleView.getMeasuredWidth();
            }
        } else {
            int y = (yCenter - fallbackTitleView.getMeasuredHeight()) / 2;
            if (FlipboardUtil.isRtlEnabled()) {
                fallbackTitleView.layout(rightEdge - fallbackTitleView.getMeasuredWidth(), y, rightEdge, y + fallbackTitleView.getMeasuredHeight());
            } else {
                fallbackTitleView.layout(x, y, x + fallbackTitleView.getMeasuredWidth(), y + fallbackTitleView.getMeasuredHeight());
                x += fallbackTitleView.getMeasuredWidth();
            }
        }

        if (actionView.getVisibility() != GONE) {
            int y = (yCenter - actionView.getMeasuredHeight()) / 2;
            // In left-to-right mode, x has been moved past the title, so the action view sits
            // directly after it.
            actionView.layout(x, y, x + actionView.getMeasuredWidth(), y + actionView.getMeasuredHeight());
        }
    }
}
