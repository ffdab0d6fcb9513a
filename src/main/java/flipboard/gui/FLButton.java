/*
 * Button that applies the app's paint setup and fonts and enlarges its tap area. Buttons created
 * in code get the regular typeface with caps off. Buttons from XML get a font taken from the
 * FLTextView styleable attribute or from the android textStyle. onAttachedToWindow gives the
 * parent a TouchDelegate that widens the button's hit rectangle by a fixed padding on each side.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLButton extends Button {
    public FLButton(Context context) {
        super(context, null);
        AndroidUtil.setupPaint(getPaint());
        setAllCaps(false);
        setTypeface(FlipboardManager.sharedInstance.regularTypeface);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(attrs);
        AndroidUtil.setupPaint(getPaint());
    }

    public FLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyleAttributes(attrs);
        AndroidUtil.setupPaint(getPaint());
    }

    private void applyStyleAttributes(AttributeSet attrs) {
        // Boolean.valueOf yields false for a missing attribute or any text other than "true", so
        // caps are off unless XML asks for them.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
        boolean allCaps = Boolean.valueOf(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textAllCaps"));
        setAllCaps(allCaps);
        String fontName = a.getString(0);
        a.recycle();

        // With no app font attribute, textStyle values 0x1 and 0x3 select the bold font; any other
        // value, or none, selects normal.
        if (fontName == null) {
            String androidFontName = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            fontName = "normal";
            if (androidFontName != null && (androidFontName.equals("0x1") || androidFontName.equals("0x3"))) {
                fontName = "bold";
            }
        }

        // The typeface lookup is skipped in the layout editor's edit mode.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.sharedInstance.typefaceForName(fontName));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A TouchDelegate can only be installed on a View parent, so other parents and edit mode
        // skip this.
        if (!isInEditMode() && View.class.isInstance(getParent())) {
            final int touchPadding = getResources().getDimensionPixelSize(R.dimen.thumbnail_nub_touch_padding);
            final View button = this;
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Increase the touch surface of the button for better touch usability
                    Rect parentRect = new Rect();
                    button.getHitRect(parentRect);
                    // Example: a 100×40 hit rect with 10px padding becomes 120×60, centred on the
                    // button.
                    parentRect.right += touchPadding;
                    parentRect.left -= touchPadding;
                    parentRect.top -= touchPadding;
                    parentRect.bottom += touchPadding;
                    // A parent holds a single TouchDelegate, so each FLButton attached to the same
                    // parent replaces the previous one's enlarged area.
                    TouchDelegate touchDelegate = new TouchDelegate(parentRect, button);
                    ((View) button.getParent()).setTouchDelegate(touchDelegate);
                }
            });
        }
    }
}
