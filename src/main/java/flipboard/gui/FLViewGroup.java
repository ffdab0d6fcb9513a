package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup base for views that measure and place their children by hand. The helpers skip
 * children that are null or GONE and count child margins; the layout helpers return the space
 * the child took (height with margins, or width with margins for the left-to-right variant).
 */
public abstract class FLViewGroup extends ViewGroup {

    public FLViewGroup(Context context) {
        super(context);
    }

    public FLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    static boolean isGone(View view) {
        return view == null || view.getVisibility() == GONE;
    }

    static MarginLayoutParams margins(View view) {
        LayoutParams params = view.getLayoutParams();
        return params instanceof MarginLayoutParams ? (MarginLayoutParams) params : new MarginLayoutParams(0, 0);
    }

    /** Measures the child within the specs, less this view's padding and the child's margins. */
    protected void measureChildView(View child, int widthMeasureSpec, int heightMeasureSpec) {
        if (isGone(child)) {
            return;
        }
        MarginLayoutParams lp = margins(child);
        int width = child.getLayoutParams() != null ? child.getLayoutParams().width : LayoutParams.WRAP_CONTENT;
        int height = child.getLayoutParams() != null ? child.getLayoutParams().height : LayoutParams.WRAP_CONTENT;
        child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, width),
                getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, height));
    }

    public static int getWidthWithMargins(View view) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    public static int getHeightWithMargins(View view) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    public static int getTotalHeightWithMargins(View... views) {
        int total = 0;
        for (View view : views) {
            total += getHeightWithMargins(view);
        }
        return total;
    }

    /** Left edge of a child between left and right for the horizontal part of gravity. */
    static int horizontalStart(View view, MarginLayoutParams lp, int left, int right, int gravity) {
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return left + (right - left - view.getMeasuredWidth() - lp.leftMargin - lp.rightMargin) / 2 + lp.leftMargin;
            case Gravity.RIGHT:
                return right - lp.rightMargin - view.getMeasuredWidth();
            default:
                return left + lp.leftMargin;
        }
    }

    /** Places the child with its top margin at top; returns its height with margins. */
    public static int layoutChildFromTop(View child, int top, int left, int right, int gravity) {
        if (isGone(child)) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int x = horizontalStart(child, lp, left, right, gravity);
        int y = top + lp.topMargin;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        return getHeightWithMargins(child);
    }

    /** Places the child with its bottom margin at bottom; returns its height with margins. */
    public static int layoutChildFromBottom(View child, int bottom, int left, int right, int gravity) {
        if (isGone(child)) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int x = horizontalStart(child, lp, left, right, gravity);
        int y = bottom - lp.bottomMargin;
        child.layout(x, y - child.getMeasuredHeight(), x + child.getMeasuredWidth(), y);
        return getHeightWithMargins(child);
    }

    /** Places the child with its left margin at left, between top and bottom; returns its width with margins. */
    public static int layoutChildFromLeft(View child, int left, int top, int bottom, int gravity) {
        if (isGone(child)) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int y;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                y = top + (bottom - top - child.getMeasuredHeight() - lp.topMargin - lp.bottomMargin) / 2 + lp.topMargin;
                break;
            case Gravity.BOTTOM:
                y = bottom - lp.bottomMargin - child.getMeasuredHeight();
                break;
            default:
                y = top + lp.topMargin;
        }
        int x = left + lp.leftMargin;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        return getWidthWithMargins(child);
    }
}
