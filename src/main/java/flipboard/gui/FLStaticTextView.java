package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
 * Lightweight text view: draws its text with one StaticLayout, cut to maxLines with an ellipsis.
 * The text can flow around a blocked area in a corner (an icon or image).
 */
public class FLStaticTextView extends View implements FLTextIntf {

    public enum BlockType {
        TOP_RIGHT
    }

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private int maxLines = Integer.MAX_VALUE;
    private int gravity = Gravity.LEFT;
    private int lineSpacingExtra;
    private int lineHeight;
    private BlockType blockType;
    private int blockedLineWidth;
    private int blockHeight;
    private StaticLayout layout;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        if (attrs != null) {
            // Positions in R.styleable.FLStaticTextView, as FixSamsungCrashFactory reads them
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLStaticTextView, defStyle, 0);
            for (int i = 0; i < a.getIndexCount(); i++) {
                int index = a.getIndex(i);
                switch (index) {
                    case 0:
                        paint.setTextSize(a.getDimensionPixelSize(index, 0));
                        break;
                    case 1:
                        paint.setColor(a.getColor(index, 0));
                        break;
                    case 3:
                        gravity = a.getInt(index, gravity);
                        break;
                    case 9:
                        text = a.getText(index);
                        break;
                    case 21:
                        paint.setTypeface(FlipboardManager.typefaceForName(a.getString(index)));
                        break;
                }
            }
            a.recycle();
        }
    }

    public void setText(int resId) {
        setText(getResources().getText(resId));
    }

    @Override
    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        relayout();
    }

    /** Sets text written in the given language, so it breaks and renders by that locale. */
    public void setTextWithLanguage(CharSequence text, String language) {
        if (language != null && Build.VERSION.SDK_INT >= 17) {
            paint.setTextLocale(new Locale(language));
        }
        setText(text);
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextColorResource(int colorId) {
        setTextColor(getResources().getColor(colorId));
    }

    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        relayout();
    }

    @Override
    public void applyTextSize(int unit, int size) {
        setTextSize(unit, size);
    }

    @Override
    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        relayout();
    }

    /** Typeface style (Typeface.NORMAL, BOLD ...) of the current typeface and a size in pixels. */
    public void setStyleAndSize(int style, int sizePx) {
        paint.setTypeface(Typeface.create(paint.getTypeface(), style));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        relayout();
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getLineCount() {
        return layout != null ? layout.getLineCount() : 0;
    }

    /** The distance between the baselines of two lines, in pixels. */
    public int getLineHeight() {
        return lineHeight > 0 ? lineHeight : Math.round(paint.getFontSpacing()) + lineSpacingExtra;
    }

    /** Extra pixels between lines; a lineHeight above 0 sets the distance between baselines. */
    public void setLineSpacing(int extra, int lineHeight) {
        this.lineSpacingExtra = extra;
        this.lineHeight = lineHeight;
        relayout();
    }

    /** Aligns the text to the right, for right-to-left languages. */
    public void setRtlAlignment(boolean rtl) {
        gravity = rtl ? Gravity.RIGHT : Gravity.LEFT;
        relayout();
    }

    /**
     * Lines beside a block of blockHeight pixels in the corner are lineWidth wide; a null type
     * removes the block.
     */
    public void setBlockedArea(BlockType type, int lineWidth, int blockHeight) {
        this.blockType = type;
        this.blockedLineWidth = lineWidth;
        this.blockHeight = blockHeight;
        relayout();
    }

    private void relayout() {
        layout = null;
        requestLayout();
        invalidate();
    }

    private StaticLayout makeLayout(int width) {
        Layout.Alignment alignment = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE
                : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        int fontHeight = paint.getFontMetricsInt(null);
        float extra = lineSpacingExtra + (lineHeight > 0 ? lineHeight - fontHeight : 0);
        int blockedWidth = blockType != null ? Math.max(0, Math.min(width, blockedLineWidth)) : width;
        if (Build.VERSION.SDK_INT < 23) {
            return new StaticLayout(text, paint, blockedWidth, alignment, 1, extra, false);
        }
        int[] rightIndents = null;
        if (blockType != null) {
            rightIndents = new int[Math.max(1, (int) Math.ceil(blockHeight / Math.max(1f, fontHeight + extra))) + 1];
            Arrays.fill(rightIndents, width - blockedWidth);
            rightIndents[rightIndents.length - 1] = 0;
        }
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(alignment)
                .setLineSpacing(extra, 1).setIncludePad(false).setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END).setIndents(null, rightIndents).build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int desired = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + horizontalPadding;
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(width, desired) : desired;
        }
        layout = makeLayout(Math.max(0, width - horizontalPadding));
        int lines = Math.min(maxLines, layout.getLineCount());
        int height = (lines > 0 ? layout.getLineBottom(lines - 1) : 0) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout == null) {
            layout = makeLayout(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()));
        }
        // Only whole lines are shown: a line that does not fit in the height given is left out, not cut through
        int bottom = getHeight() - getPaddingBottom();
        int fitting = 0;
        while (fitting < Math.min(maxLines, layout.getLineCount()) && getPaddingTop() + layout.getLineBottom(fitting) <= bottom) {
            fitting++;
        }
        if (fitting > 0) {
            bottom = getPaddingTop() + layout.getLineBottom(fitting - 1);
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), bottom);
        canvas.translate(getPaddingLeft(), getPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }
}
