package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one page (a FlippableChild) of a FlipTransitionViews. Views inside a page find it as
 * their ancestor and mark what it holds.
 */
public class FlippingContainer extends FrameLayout {
    final FlippableChild flippableChild;
    /** Flips of this page are animated. */
    public boolean flippingEnabled;
    public boolean hasVideoView;
    public boolean containsAnimation;
    /** This page's position in its FlipTransitionViews. */
    public int currentIndex;
    /** What the views of this page were last told by FlipUtil.setFlipState */
    int notifiedOffset = Integer.MIN_VALUE;
    boolean notifiedActive;

    FlippingContainer(Context context, FlippableChild flippableChild, boolean flippingEnabled, ViewGroup.LayoutParams childParams) {
        super(context);
        this.flippableChild = flippableChild;
        this.flippingEnabled = flippingEnabled;
        addView(flippableChild.getView(), childParams != null ? childParams : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getChild() {
        return flippableChild.getView();
    }

    /** Draws the child's current page as it is shown while flipping. */
    void drawPage(Canvas canvas) {
        flippableChild.drawPage(canvas, flippableChild.getCurrentPage());
    }
}
