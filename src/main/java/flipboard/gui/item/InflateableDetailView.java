/*
 * Base for detail views that inflate a layout chosen by the subclass into themselves and expose
 * their feed item. inflateLayout is never called automatically: subclasses call it after setting
 * whatever getLayoutId reads, and it then runs the onInflated hook so they can look up children.
 */
package flipboard.gui.item;

import android.content.Context;
import android.view.View;

import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.ContainerView;
import flipboard.model.FeedItem;

public abstract class InflateableDetailView extends ContainerView implements DetailView {
    public final FeedItem feedItem;

    protected InflateableDetailView(Context context, FeedItem feedItem) {
        super(context);
        this.feedItem = feedItem;
    }

    protected abstract int getLayoutId();

    protected final void inflateLayout() {
        int layoutId = getLayoutId();
        inflate(getContext(), layoutId, this);
        onInflated();
    }

    protected void onInflated() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child is placed at the origin with this view's own width and height, so children
        // stack and each fills the view.
        for (int i = getChildCount(); --i >= 0; ) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    public final boolean isFlippingEnabled() {
        // Returns true when there is no parent or the parent is not a FlippingContainer.
        return (getParent() instanceof FlippingContainer)
                ? ((FlippingContainer) getParent()).flippingEnabled
                : true;
    }
}
