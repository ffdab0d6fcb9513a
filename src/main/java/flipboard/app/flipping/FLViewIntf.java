package flipboard.app.flipping;

/**
 * A view that wants to know where its page stands in the flipping view: visible tells whether the
 * flipping view is in use, position is the page's offset from the page on screen (0 is the page on
 * screen, 1 the next one, -1 the previous one). FlipUtil.setFlipState passes it down a view tree.
 */
public interface FLViewIntf {
    void onVisibilityChanged(boolean visible, int position);
}
