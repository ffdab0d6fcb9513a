package flipboard.gui;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;

import io.sweers.barber.Barber;

public class FLTextView extends TextView implements FLTextIntf {


    // Link colors for the normal and the highlighted state.
    private static final int LINK_DRAW_NORMAL_COLOR =   R.color.flipboard_red;
    private static final int LINK_DRAW_PRESSED_COLOR =  R.color.article_view_content_link_pressed;


    String fontStyle = "normal";
    String styleAttribute = null; // set via xml processing

    public FLTextView(Context context) {
        this(context, null);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
        if (!isInEditMode()) {
            AndroidUtil.setupPaint(getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
        if (!isInEditMode()) {
            AndroidUtil.setupPaint(getPaint());
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        Barber.style(this, attrs, R.styleable.FLTextView);

        // Use bold if the default textStyle attribute is set to bold.
        if (styleAttribute != null && (styleAttribute.equals("0x1") || styleAttribute.equals("0x3"))) {
            // 0x1 is bold, 0x3 is bold|italic
            fontStyle = "bold";
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.typefaceForName(fontStyle));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // only want to do this processing on text with spans.
        if (text instanceof SpannableString && ((SpannableString)text).getSpans(0, (text).length(), Object.class).length > 0) {
            FLTextUtil.enableSpanClicks(this);
        }
        super.setText(text, type);
    }

    /**
     * Set this FLTextView to be in a highlighted state (when selected) or normal state.  Changes color of
     * links inside the text.
     *
     * @param highlight True to set to highlight color
     */
    public final void setLinkHighlight(boolean highlight) {
        // Only processed if a SpannedString.
        int color = getResources().getColor(highlight ? LINK_DRAW_PRESSED_COLOR : LINK_DRAW_NORMAL_COLOR);
        CharSequence text = getText();
        if (text instanceof SpannedString) {
            SpannedString spanString = (SpannedString) text;
            FLTextUtil.FLLinkSpan[] linkSpans = spanString.getSpans(0, spanString.length(), FLTextUtil.FLLinkSpan.class);
            if (linkSpans.length != 0) {
                for (FLTextUtil.FLLinkSpan linkSpan : linkSpans) {
                    linkSpan.setLinkColor(color);
                }
                // Redraw so the links show the new color; skipped when there are no link spans.
                this.postInvalidate();
            }
        }
    }

    @Override
    public final void applyTextSize(int unit, final int size) {
        super.setTextSize(unit, size);
    }
}
