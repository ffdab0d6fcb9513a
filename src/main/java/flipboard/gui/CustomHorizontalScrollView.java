/*
 * A HorizontalScrollView that reports each new horizontal scroll offset to a single optional
 * listener, after the superclass has handled the change. Vertical offsets are not passed on.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private OnScrollChangedListener listener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.listener != null) {
            // Only the new left offset is passed; for example, scrolling from 0 to 120 reports
            // 120.
            this.listener.onScrollPositionChanged(l);
        }
    }

    /**
     * A later call replaces the listener, and passing null stops the reports.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public interface OnScrollChangedListener {
        void onScrollPositionChanged(int i);
    }
}
