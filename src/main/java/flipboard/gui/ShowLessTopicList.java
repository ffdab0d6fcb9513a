package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical list of "show less" rows of the home feed tuning menu; the menu adds at most maxRows.
 */
public class ShowLessTopicList extends LinearLayout {
    int maxRows = Integer.MAX_VALUE;

    public ShowLessTopicList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ShowLessTopicList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
