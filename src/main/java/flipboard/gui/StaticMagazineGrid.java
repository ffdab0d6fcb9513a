package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.List;

import flipboard.model.Magazine;
import flipboard.util.ActivityUtil;

/**
 * Fixed grid of magazine tiles (two columns) that does not scroll; tapping a tile opens the
 * magazine. At most maxRows rows are shown.
 */
public class StaticMagazineGrid extends GridLayout {
    private int maxRows = Integer.MAX_VALUE;

    public StaticMagazineGrid(Context context) {
        this(context, null);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(2);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setMagazines(List<Magazine> magazines) {
        removeAllViews();
        int count = (int) Math.min(magazines.size(), (long) maxRows * getColumnCount());
        for (int i = 0; i < count; i++) {
            final Magazine magazine = magazines.get(i);
            TextView tile = new TextView(getContext());
            tile.setGravity(Gravity.CENTER);
            tile.setText(magazine.title);
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openSectionById(getContext(), magazine.remoteid, magazine.title, "flipboard", magazine.imageURL, "related_magazines");
                }
            });
            LayoutParams params = new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(tile, params);
        }
    }
}
