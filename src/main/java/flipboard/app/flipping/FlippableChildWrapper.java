package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * Makes a plain view a single page of a FlipTransitionViews.
 */
public class FlippableChildWrapper implements FlippableChild {
    private final View view;

    public FlippableChildWrapper(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int index) {
    }

    @Override
    public void setNextViewIndex(int index) {
    }

    @Override
    public void drawPage(Canvas canvas, int index) {
        view.draw(canvas);
    }
}
