package flipboard.app.flipping;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Retakes a flip's screenshot of a view that had not been drawn yet, just before it is first
 * drawn, then stops listening.
 */
public class FlipTransitionViewsRetakeScreenshotListener implements ViewTreeObserver.OnPreDrawListener {
    private final FlipTransitionViews flipViews;
    private final TileFlip flip;
    private final View view;

    public FlipTransitionViewsRetakeScreenshotListener(FlipTransitionViews flipViews, TileFlip flip, View view) {
        this.flipViews = flipViews;
        this.flip = flip;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        flip.setScreenshot(ViewScreenshotCreator.create(flipViews.getContext(), flipViews.screenshotMode).takeScreenshot(view));
        flipViews.flipRenderer.glSurfaceView.requestRender();
        return true;
    }
}
