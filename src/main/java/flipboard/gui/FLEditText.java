/*
 * EditText on MaterialEditText that applies a font from XML attributes, can hide the underline,
 * and can show a clear icon at the right. A text watcher calls updateClearButton on each change,
 * which shows the icon only while there is text. The touch listener tests whether a touch lands on
 * the icon area, shows the pressed icon on ACTION_DOWN and empties the text on any other action.
 * isValid runs the validators held by MaterialEditText against the current text.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

/**
 * Styled EditText with an optional clear button.
 */
public class FLEditText extends MaterialEditText implements View.OnTouchListener, FLTextIntf {
    private boolean showClearButton;

    private Drawable clearIcon;
    private Drawable clearIconPressed;
    final int iconPadding = AndroidUtil.dpToPx(11.0f, getContext());

    public FLEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor all setup is skipped.
        if (isInEditMode()) {
            return;
        }

        AndroidUtil.setupPaint(getPaint());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLTextView);
            String fontIdentifier = a.getString(0);
            // Without a font attribute the android:textStyle value decides: "0x1" (bold) and "0x3"
            // (bold plus italic) both select the bold font, anything else the normal one.
            if (fontIdentifier == null) {
                fontIdentifier = "normal";
                String styleString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (styleString != null) {
                    if (styleString.equals("0x1") || styleString.equals("0x3")) {
                        fontIdentifier = "bold";
                    }
                }
            }
            setTypeface(FlipboardManager.typefaceForName(fontIdentifier));
            a.recycle();

            a = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLEditText);
            // Attribute index 1 is the clear-button flag and index 2 the underline flag.
            showClearButton = a.getBoolean(1, false);
            boolean underline = a.getBoolean(2, false);
            a.recycle();

            // The underline is hidden unless the attribute asks for it.
            setHideUnderline(!underline);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        setOnTouchListener(this);
        updateClearButton();
        setAccentTypeface(FlipboardManager.sharedInstance.regularTypeface);
    }

    @Override
    public final void applyTextSize(int unit, int size) {
        // The size is converted from the given unit to pixels first: 16 in dp on a screen with
        // density 2 becomes 32 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
    }

    private void updateClearIcon(boolean state) {
        // Both drawables are loaded once and given the same square bounds taken from the normal
        // icon's intrinsic height.
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), 2130837879, null);
            final int size = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, size, size);
            clearIconPressed = ResourcesCompat.getDrawable(getResources(), 2130837880, null);
            clearIconPressed.setBounds(0, 0, size, size);
        }

        // Only the right drawable slot changes; left, top and bottom drawables are kept.
        setCompoundDrawablePadding(iconPadding);
        setCompoundDrawables(
                getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                state ? clearIconPressed : clearIcon,
                getCompoundDrawables()[3]);
    }

    final void updateClearButton() {
        if (showClearButton) {
            // With empty text the right slot is cleared, and onTouch then ignores touches because
            // it checks that slot.
            if (getText().toString().equals("")) {
                setCompoundDrawables(
                        getCompoundDrawables()[0],
                        getCompoundDrawables()[1],
                        null,
                        getCompoundDrawables()[3]);
            } else {
                updateClearIcon(false);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (showClearButton && getCompoundDrawables()[2] != null) {
            // Hit test: x must lie within the icon's width left of the right padding, y in a band
            // of icon height plus padding centered vertically; for height 100, icon 24 and padding
            // 22 the band is 27 to 73.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() && event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2 && event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                } else {
                    setText("");
                }
            }
        }
        // Returning false lets the EditText still handle the touch itself.
        return false;
    }

    /**
     * Returns true when no validators are set; otherwise it stops at the first failing validator,
     * passing each the text and whether it is empty.
     */
    public final boolean isValid() {
        boolean isValid = true;

        if (getValidators() == null || getValidators().isEmpty()) return true;

        CharSequence text = getText();
        boolean isEmpty = text.length() == 0;
        for (METValidator validator : getValidators()) {
            if (!validator.isValid(text, isEmpty)) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }
}
