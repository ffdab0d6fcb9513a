package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows who or what an item comes from. The View methods here are the ones the
 * holders of an Attribution call on it; its implementations inherit them from View.
 */
public interface Attribution {
    void bind(Section section, FeedItem item);

    void setInverted(boolean inverted);

    void setId(int id);

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    void layout(int l, int t, int r, int b);

    int getMeasuredWidth();

    int getMeasuredHeight();
}
