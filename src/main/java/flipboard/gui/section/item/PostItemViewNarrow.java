package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A post in an area half a phone page wide or narrower: its layout puts a small image over a
 * short title and excerpt.
 */
public class PostItemViewNarrow extends PostItemTablet {
    public PostItemViewNarrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
