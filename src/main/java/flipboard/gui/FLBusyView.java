/*
 * Shows progress as a circle: a ProgressBar whose three-argument constructor installs
 * FLStroopwafelDrawable, an outlined circle with a filled pie wedge that starts at 12 o'clock and
 * grows with progress. setProgressPercent maps a 0 to 1 fraction onto the 0 to 100 range, and the
 * drawable reads its level, which ProgressBar sets from 0 to 10000, to size the wedge.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;

/**
 * A radial progress bar that resembles a Stroopwafel
 */
public class FLBusyView extends ProgressBar implements FLViewIntf {
    public FLBusyView(Context context) {
        this(context, null);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLBusyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProgressDrawable(new FLStroopwafelDrawable());
        setMax(100);
    }

    @Override
    public final void onVisibilityChanged(boolean fastMode, int pass) {
    }

    /**
     * Example: 0.425 times 100 truncates to 42. The view is redrawn only when the integer progress
     * actually changes.
     */
    public void setProgressPercent(float percent) {
        int progress = (int) (getMax() * percent);
        if (progress != getProgress()) {
            setProgress(progress);
            invalidate();
        }
    }

    class FLStroopwafelDrawable extends ShapeDrawable {
        private Paint strokePaint;
        private Paint fillPaint;
        private RectF bounds;
        /**
         * A random wedge fraction between 0.03 and 0.12, so some fill shows even at zero progress.
         */
        private float baseFraction;

        public FLStroopwafelDrawable() {
            int color = getContext().getResources().getColor(R.color.flipboard_red);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(4f);
            strokePaint.setStyle(Paint.Style.STROKE);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);

            bounds = new RectF();
            baseFraction = (float) (Math.random() * 0.09 + 0.03);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = canvas.getClipBounds();

            // The diameter is the shorter side minus 4, so the 4px stroke is not clipped; the
            // square is centred in the clip bounds.
            float d = Math.min(b.width(), b.height()) - 4;
            bounds.top = b.height() / 2f - d / 2;
            bounds.left = b.width() / 2f - d / 2;
            bounds.bottom = bounds.top + d;
            bounds.right = bounds.left + d;

            canvas.drawOval(bounds, strokePaint);

            // Example: base 0.1 and level 5000 give 0.1 + 0.5 × 0.9 = 0.55, a 198° wedge. Level
            // 10000 always gives a full circle.
            float a = baseFraction + (getLevel() / 10000f) * (1 - baseFraction);
            // -90 starts the sweep at the top; useCenter true makes it a filled pie slice, not an
            // arc line.
            canvas.drawArc(bounds, -90, a * 360, true, fillPaint);
        }
    }
}
