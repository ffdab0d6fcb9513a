package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A page of a FlipTransitionViews. A child may hold pages of its own (getPageCount above 1), which
 * are flipped through before the next child is shown.
 */
public interface FlippableChild {
    View getView();

    int getPageCount();

    int getCurrentPage();

    void setCurrentPage(int index);

    /** Tells the child which of its pages a running flip is going to show. */
    void setNextViewIndex(int index);

    /** Draws the child's page index, as it is shown while flipping. */
    void drawPage(Canvas canvas, int index);
}
