package flipboard.gui.item;

/**
 * The values the second magazine page design needs from the app, handed to it as JSON.
 */
public class FlipmagGlobals {
    /** The width of the detail page in dp. */
    public final int displayWidth;

    public FlipmagGlobals(int displayWidth) {
        this.displayWidth = displayWidth;
    }
}
