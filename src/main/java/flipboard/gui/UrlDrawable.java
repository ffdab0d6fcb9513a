package flipboard.gui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

import flipboard.app.FlipboardApplication;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

/**
 * {@link android.graphics.drawable.Drawable} for displaying an image specified
 * by url.
 */

public class UrlDrawable extends Drawable {

    /** Paint for drawing the bitmap. */
    private Paint paint;

    /** The bitmap being draw in this {@link android.graphics.drawable.Drawable}. */
    Bitmap bitmap;

    /**
     * Constructor for {@link UrlDrawable}.
     *
     * @param url  the url of the image to load.
     */
    public UrlDrawable(String url) {
        // The load starts at once. Until the bitmap arrives, draw paints nothing and the intrinsic
        // size is -1 (none).
        paint = new Paint();
        
        Load.newLoader(FlipboardApplication.instance)
            .noGifAnimation()
            .load(url)
            .getBitmap(200, 200)
            .subscribe(new ObserverAdapter() {
                @Override
                public void onNext(Object o) {
                    handleDownloadedBitmap((Bitmap) o);
                }
            });
    }

    /**
     * Handler method for when the requested {@link Bitmap} is done downloading.
     * 
     * @param bitmap  the {@link Bitmap} that was downloaded.
     */
    private void handleDownloadedBitmap(Bitmap bitmap) {
        // The bitmap has to be delivered on the main thread, because it replaces state that draw
        // and setBounds read.
        FlipboardUtil.checkUiThread("UrlDrawable:handleDownloadedBitmap");
        this.bitmap = bitmap;
        applyBitmap(bitmap);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasBitmap()) {
            // Fills the whole clip with the shader. The CLAMP tiling repeats edge pixels outside
            // the scaled image.
            canvas.drawPaint(paint);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports opaque only when a loaded bitmap has no alpha channel.
        return hasBitmap() && !bitmap.hasAlpha() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return hasBitmap() ? bitmap.getHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return hasBitmap() ? bitmap.getWidth() : -1;
    }

    /**
     * Helper to keep hasBitmap() logic centralized.
     */
    private boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The shader matrix depends on the bounds size, so it is rebuilt on every resize. Bounds
        // set before the download are applied when the bitmap arrives.
        if (hasBitmap()) {
            applyBitmap(bitmap);
        }
    }

    /**
     * Helper method to apply a bitmap to this drawable.
     * 
     * @param bitmap  the bitmap to apply.
     */
    final void applyBitmap(Bitmap bitmap) {
        RectF from = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF to = new RectF(0, 0, getBounds().width(), getBounds().height());
        Matrix matrix = new Matrix();
        // Fits the image inside the bounds, keeping its aspect ratio, and centres it. Example:
        // 200x100 into 100x100 scales by 0.5 to 100x50, offset 25 down.
        matrix.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
    }
}
