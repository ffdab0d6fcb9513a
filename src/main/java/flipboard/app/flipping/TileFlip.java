package flipboard.app.flipping;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One flip drawn by a FlipRenderer: a screenshot turning about its middle line from flat
 * (position 0) to edge-on (position 1), or the other way round once inverted. Two flips chained
 * through previousFlip and nextFlip make one turn: the second starts when the first is done.
 */
public class TileFlip {
    private final FlipTransitionViews flipViews;
    private final FlipRenderer renderer;
    private final FlippingContainer page;
    public TileFlip previousFlip;
    public TileFlip nextFlip;
    public boolean chained;
    float position;
    private boolean vertical;
    private boolean inverted;
    private int width, height, x, y;
    private FlippingBitmap screenshot;
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public TileFlip(FlipTransitionViews flipViews, FlipRenderer renderer, FlippingContainer page) {
        this.flipViews = flipViews;
        this.renderer = renderer;
        this.page = page;
    }

    /**
     * The flip covers width x height at screen position x, y and turns about the horizontal
     * middle line when vertical is set. The container size sets how far the viewer stands.
     */
    public void setup(boolean vertical, int width, int height, int containerWidth, int containerHeight, int x, int y) {
        this.vertical = vertical;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        camera.setLocation(0, 0, -Math.max(8, 2 * Math.max(containerWidth, containerHeight) / 72f));
    }

    public void setScreenshot(FlippingBitmap screenshot) {
        renderer.lock("setScreenshot");
        try {
            release();
            this.screenshot = screenshot;
            if (isDone()) {
                // the flip is over: nothing will draw it
                release();
            }
        } finally {
            renderer.unlock();
        }
    }

    public void invert() {
        inverted = true;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    boolean isDone() {
        return position >= 1;
    }

    void release() {
        if (screenshot != null) {
            ViewScreenshotCreator.releaseBitmap(screenshot);
            screenshot = null;
        }
    }

    /** Draws the flip on a surface at screen position surfaceX, surfaceY, while its page is shown. */
    void draw(Canvas canvas, int surfaceX, int surfaceY) {
        if (page != null && page.currentIndex != flipViews.getCurrentViewIndex()) {
            return;
        }
        int save = canvas.save();
        canvas.translate(x - surfaceX, y - surfaceY);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height, paint);
        float degrees = inverted ? -90 * (1 - position) : 90 * position;
        if (screenshot != null && Math.abs(degrees) < 90) {
            camera.save();
            if (vertical) {
                camera.rotateX(degrees);
            } else {
                camera.rotateY(degrees);
            }
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-width / 2f, -height / 2f);
            matrix.postTranslate(width / 2f, height / 2f);
            canvas.concat(matrix);
            canvas.drawBitmap(screenshot.bitmap, new Rect(0, 0, screenshot.width, screenshot.height), new Rect(0, 0, width, height), paint);
        }
        canvas.restoreToCount(save);
    }
}
