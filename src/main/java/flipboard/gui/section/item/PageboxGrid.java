package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pagebox whose items are laid out in a grid (see its layout).
 */
public class PageboxGrid extends PageboxList {
    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
