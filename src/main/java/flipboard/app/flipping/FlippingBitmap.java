package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A pooled bitmap from ViewScreenshotCreator holding a screenshot in its top left width x height
 * pixels; the bitmap itself may be larger. Give it back with ViewScreenshotCreator.releaseBitmap.
 */
public class FlippingBitmap {
    public final Bitmap bitmap;
    public int width;
    public int height;

    FlippingBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /** A new bitmap of the screenshot, transformed by matrix when it is not null. */
    public Bitmap createBitmap(Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
