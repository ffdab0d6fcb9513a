/*
 * A toggleable row that represents one FeedSectionLink. Its text views and click handling come
 * from ShowLessItemRow$$ViewBinder, invoked by ButterKnife.bind in onFinishInflate. Callers set
 * the title, the item and a listener that is told the item and its new checked state on each
 * toggle.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.model.FeedSectionLink;

/**
 * A single row that can be toggled to show less of a {@link FeedSectionLink}.
 */
public class ShowLessItemRow extends LinearLayout {
    /**
     * Package-private so the binder in the same package can assign these views and clear them on
     * unbind.
     */
    FLTextView showLessTextView;
    FLTextView showLessTitleView;

    FeedSectionLink item;
    OnRowClickListener rowClickListener;
    int defaultTitleColor;
    /**
     * Starts false and is flipped by the binder's click handler on each tap.
     */
    boolean expanded;

    public ShowLessItemRow(Context context) {
        super(context);
    }

    public ShowLessItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowLessItemRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Must follow bind, since the title view is null until then; the binder restores this
        // colour when the row collapses.
        defaultTitleColor = showLessTitleView.getCurrentTextColor();
    }

    public void setTitle(String title) {
        showLessTitleView.setText(title);
    }

    public void setItem(FeedSectionLink item) {
        this.item = item;
    }

    public void setOnRowClickListener(OnRowClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
    }

    public interface OnRowClickListener {
        /**
         * checked equals the inverse of expanded after the toggle, so it is true when the row is
         * collapsed.
         */
        void onRowClick(FeedSectionLink item, boolean checked);
    }
}
