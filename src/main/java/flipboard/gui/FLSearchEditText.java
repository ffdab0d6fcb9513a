/*
 * An EditText for search input with the app typeface and an optional clear button. When enabled,
 * the button is drawn as the right compound drawable whenever the field has text. A text watcher
 * refreshes the icon on every change. The touch listener tests whether a touch lands on the icon,
 * then shows the pressed image on press and empties the field on any other action. A back key
 * released before the IME handles it is reported to an optional listener. A search action label is
 * added when the layout sets no IME action id.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLSearchEditText extends EditText implements View.OnTouchListener, FLTextIntf {

    /**
     * Converted to pixels once; it is used both as the compound-drawable padding and to widen the
     * icon's vertical touch band.
     */
    final int iconPadding = AndroidUtil.dpToPx(11.0F, getContext());
    private OnKeyBoardCloseListener keyBoardCloseListener;
    /**
     * Read from attribute index 1 of FLEditText; without attributes it stays false and no clear
     * icon is ever shown.
     */
    private boolean showClearButton;

    public FLSearchEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setKeyBoardCloseListener(OnKeyBoardCloseListener keyBoardCloseListener) {
        this.keyBoardCloseListener = keyBoardCloseListener;
    }

    private void init(Context context, AttributeSet attrs) {
        AndroidUtil.setupPaint(getPaint());

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);

            // Check for a custom font style.  If none is set, check the default textStyle attribute and
            // use bold if set.  Otherwise, default to regular non-bold.
            String font = a.getString(0);
            if (font == null) {
                font = "normal";
                if (attrs != null) {
                    String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                    if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                        // 0x1 is bold, 0x3 is bold|italic
                        font = "bold";
                    }
                }
            }
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.typefaceForName(font));
            }
            a.recycle();

            final TypedArray a2 = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
            // Attribute index 0 selects the alternate icon set, index 1 enables the clear button.
            useAltIcons = a2.getBoolean(0, false);
            showClearButton = a2.getBoolean(1, false);
            a2.recycle();

        }
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the icon appears with the first character and disappears
                // when the text becomes empty.
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setOnTouchListener(this);
        // Sets the initial icon for text that was already present before the watcher was added.
        updateClearIcon();
        
        // Keeps an IME action the layout already set; only a zero id gets the search label and
        // action.
        if (getImeActionId() == 0) {
            setImeActionLabel(getResources().getString(R.string.search), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    public final void applyTextSize(int unit, final int size) {
        // Converts to pixels with the display metrics, so unit DIP size 16 on a density of 2.0
        // sets 32px.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size, this.getContext().getResources().getDisplayMetrics()));
    }

    private Drawable iconNormal;
    private Drawable iconPressed;
    /**
     * Whether to use the alternate set of icons.
     */
    private boolean useAltIcons;

    /**
     * Loads both drawables once; both use a square of the normal icon's intrinsic height, so the
     * pressed image is drawn at the same size. Only the right drawable is replaced.
     */
    private void updateIcon(final boolean pressed) {
        if (iconNormal == null) {
            iconNormal = ResourcesCompat.getDrawable(getResources(), useAltIcons ? R.drawable.search_x : R.drawable.search, null);
            int iconHeight = iconNormal.getIntrinsicHeight();
            iconNormal.setBounds(0, 0, iconHeight, iconHeight);

            iconPressed = ResourcesCompat.getDrawable(getResources(), useAltIcons ? R.drawable.search_x_pressed : R.drawable.search_pressed, null);
            iconPressed.setBounds(0, 0, iconHeight, iconHeight);
        }

        setCompoundDrawablePadding(iconPadding);
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], pressed ? iconPressed : iconNormal, getCompoundDrawables()[3]);
    }

    /**
     * Does nothing when the clear button is disabled, leaving any right drawable set elsewhere
     * untouched.
     */
    final void updateClearIcon() {
        if (showClearButton) {
            if (getText().toString().equals("")) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            } else {
                updateIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the ACTION_UP of the back key notifies the listener, so one back press reports
        // once; the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                keyBoardCloseListener != null) {
            keyBoardCloseListener.onKeyboardClosed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The hit area is the strip at the right edge one icon wide, inside the right padding, and
        // vertically an icon height plus iconPadding centred. For a height of 100, an icon of 40
        // and padding of 22, that is y between 19 and 81. iconNormal is null until updateIcon has
        // run once.
        if (iconNormal != null && getCompoundDrawables()[2] != null &&
                event.getX() > getWidth() - getPaddingRight() - iconNormal.getIntrinsicWidth() &&
                event.getY() > (getHeight() - iconNormal.getIntrinsicHeight() - iconPadding) / 2 &&
                event.getY() < (getHeight() + iconNormal.getIntrinsicHeight() + iconPadding) / 2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateIcon(true);
            } else {
                // Any non-DOWN action on the icon, including move or cancel, clears the text; the
                // watcher then removes the icon.
                setText("");
            }
        }
        // Always false, so the EditText still handles the touch normally, such as for focus and
        // cursor placement.
        return false;
    }

    public interface OnKeyBoardCloseListener {
        void onKeyboardClosed();
    }
}
