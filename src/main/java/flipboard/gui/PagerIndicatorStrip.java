package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class PagerIndicatorStrip extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int count;
    private int selectedIndex;

    public PagerIndicatorStrip(Context context) {
        this(context, null);
    }

    public PagerIndicatorStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setIndicatorCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes a square of four radii: the dot and a gap of one radius on each side
        int size = (int) Math.ceil(radius * 4);
        setMeasuredDimension(resolveSize(size * count + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = radius * 4;
        float x = (getWidth() - size * count) / 2 + size / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += size) {
            paint.setColor(i == selectedIndex ? 0xffffffff : 0x66ffffff);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
