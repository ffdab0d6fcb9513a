/*
 * Header container that pins a toolbar to the top and places content above a bottom line at the
 * bottom, all over a background that fills the whole header. In stacked mode the height is the
 * larger of the toolbar and content-plus-line, so those parts overlap. Otherwise the three heights
 * are summed. bottomLineView is bound through ButterKnife and backgroundView is looked up in
 * onFinishInflate, before onMeasure and onLayout use them.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLViewGroup;
import flipboard.gui.actionbar.FLToolbar;

public class SectionHeaderView extends FLViewGroup {
    View bottomLineView;
    /** Shown behind a topic or profile header */
    View backgroundView;
    View contentView;
    boolean stacked;
    private FLToolbar toolbar;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createMarginLayoutParams();
    }

    public SectionHeaderView(Context context) {
        super(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    static ViewGroup.MarginLayoutParams createMarginLayoutParams() {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        return new ViewGroup.MarginLayoutParams(-1, -2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        backgroundView = findViewById(R.id.section_header_background);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(this.toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildView(this.contentView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(this.bottomLineView, widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = this.stacked ? Math.max(getHeightWithMargins(this.toolbar), getHeightWithMargins(this.contentView) + getHeightWithMargins(this.bottomLineView)) : (getHeightWithMargins(this.toolbar) + getHeightWithMargins(this.contentView)) + getHeightWithMargins(this.bottomLineView);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
        // The background is measured exactly to the header's final size, so it is not counted in
        // the height.
        this.backgroundView.measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pl = getPaddingLeft();
        int pr = (r - l) - getPaddingRight();
        // The background ignores padding and covers the full bounds.
        this.backgroundView.layout(0, 0, r - l, b - t);
        layoutChildFromTop(this.toolbar, getPaddingTop(), pl, pr, 1);
        int y = (b - t) - getPaddingBottom();
        // The value returned for the line is subtracted, so the content is laid out upward from
        // the line's top edge.
        int y2 = y - layoutChildFromBottom(this.bottomLineView, y, pl, pr, 1);
        layoutChildFromBottom(this.contentView, y2, pl, pr, 1);
    }

    public FLToolbar getToolbar() {
        return this.toolbar;
    }

    public void setToolbar(FLToolbar toolbar) {
        // Any earlier toolbar is removed so that only one toolbar is ever a child.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }
}
