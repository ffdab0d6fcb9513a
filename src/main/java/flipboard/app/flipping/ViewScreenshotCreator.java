package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws views into FlippingBitmaps for flip animations and sharing. The bitmaps come from one
 * pool shared by the app; at most maxBitmaps are handed out before hasFreeBitmap turns false.
 */
public class ViewScreenshotCreator {
    private static final List<FlippingBitmap> freeBitmaps = new ArrayList<>();
    private static int bitmapsInUse;
    /** Raised by each FlipTransitionViews to the number of textures it wants. */
    static int maxBitmaps;

    private final Context context;
    private final int backgroundColor;

    private ViewScreenshotCreator(Context context, int backgroundColor) {
        this.context = context;
        this.backgroundColor = backgroundColor;
    }

    /** A creator whose screenshots are drawn over backgroundColor. */
    public static ViewScreenshotCreator create(Context context, int backgroundColor) {
        return new ViewScreenshotCreator(context, backgroundColor);
    }

    public boolean hasFreeBitmap() {
        synchronized (freeBitmaps) {
            return bitmapsInUse < maxBitmaps;
        }
    }

    /** A bitmap the size of the screen. */
    public FlippingBitmap obtainBitmap() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return obtain(metrics.widthPixels, metrics.heightPixels);
    }

    private static FlippingBitmap obtain(int width, int height) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        FlippingBitmap result = null;
        synchronized (freeBitmaps) {
            bitmapsInUse++;
            for (FlippingBitmap free : freeBitmaps) {
                if (free.bitmap.getWidth() >= width && free.bitmap.getHeight() >= height) {
                    result = free;
                    break;
                }
            }
            freeBitmaps.remove(result);
        }
        if (result == null) {
            result = new FlippingBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }
        result.width = width;
        result.height = height;
        return result;
    }

    /** The view as it is drawn now; a page of a FlipTransitionViews is drawn as it is flipped. */
    public FlippingBitmap takeScreenshot(View view) {
        FlippingBitmap screenshot = obtain(view.getWidth(), view.getHeight());
        screenshot.bitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(screenshot.bitmap);
        canvas.clipRect(0, 0, screenshot.width, screenshot.height);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        if (view instanceof FlippingContainer) {
            ((FlippingContainer) view).drawPage(canvas);
        } else {
            view.draw(canvas);
        }
        return screenshot;
    }

    public static void releaseBitmap(FlippingBitmap bitmap) {
        synchronized (freeBitmaps) {
            bitmapsInUse--;
            if (freeBitmaps.size() < maxBitmaps) {
                freeBitmaps.add(bitmap);
            }
        }
    }
}
