package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pagebox whose items scroll sideways in a carousel (see its layout).
 */
public class PageboxPaginatedCarousel extends PageboxList {
    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
