/*
 * Tints the image with a color filter whose color depends on whether the view is pressed or
 * checked. Colors come from XML attributes in the constructors or from the setters; every path
 * stores fields and then calls updateColors. updateColors either removes the filter when no
 * default color is set, applies one fixed filter in single-state mode, or builds a ColorStateList
 * and refreshes drawable state. drawableStateChanged then looks up the color for the current state
 * and applies it. onCreateDrawableState adds the checked state so that lookup can see setChecked.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.toolbox.ColorFilterUtil;

// ImageView that tints its image with a color filter while keeping the source
// alpha channel. The tint can depend on whether the view is pressed or checked,
// and the view can be toggled as checked.
public class FLChameleonImageView extends ImageView implements Checkable {
    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Gray fallbacks used when neither attributes nor setters supply a color; checkedColor and
     * checkedPressedColor start equal to them because field initializers run in order.
     */
    int defaultColor = 0xff888888;
    int pressedColor = 0xff444444;
    int checkedColor = defaultColor;
    int checkedPressedColor = pressedColor;
    /**
     * These flags record whether a color was given explicitly; updateColors derives pressed colors
     * only while the matching flag is false.
     */
    boolean hasDefaultColor = false;
    boolean hasPressedColor = false;
    boolean hasCheckedPressedColor = false;
    /**
     * When true, one filter with defaultColor is applied and pressed or checked state is ignored.
     */
    private boolean singleState = false;

    private boolean checked = false;
    private ColorStateList colorStateList;

    public FLChameleonImageView(Context context) {
        super(context);
        updateColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
        updateColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(context, attrs);
        updateColors();
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView);

            singleState = a.getBoolean(R.styleable.FLChameleonImageView_singleState, false);

            if (a.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = a.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor);
                hasDefaultColor = true;
            }
            if (a.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = a.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor);
                hasPressedColor = true;
            }
            // Falls back to defaultColor as just read above, so the default must be read first for
            // an unset checked color to follow it.
            checkedColor = a.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor);
            if (a.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = a.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor);
                hasCheckedPressedColor = true;
            }

            a.recycle();
        }
    }

    final void updateColors() {
        // Without a default color all tinting is dropped and every flag is reset, so a later
        // setter starts from scratch.
        if (hasDefaultColor == false) {
            colorStateList = null;
            hasDefaultColor = false;
            hasPressedColor = false;
            hasCheckedPressedColor = false;
            clearColorFilter();
        } else if (singleState) {
            setColorFilter(ColorFilterUtil.createColorFilter(defaultColor));
        } else {
            // A derived pressed color sets its flag to true, so it is kept until a setter clears
            // the flag again.
            if (hasPressedColor == false) {
                pressedColor = ColorFilterUtil.pressedColorFor(defaultColor);
                hasPressedColor = true;
            }
            if (hasCheckedPressedColor == false) {
                checkedPressedColor = ColorFilterUtil.pressedColorFor(checkedColor);
                hasCheckedPressedColor = true;
            }

            // ColorStateList returns the first row whose states all match, so the most specific
            // set comes first; for a view both checked and pressed the first row wins, for one
            // only pressed the third, and the empty set matches anything as the default.
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_checked, android.R.attr.state_pressed},
                    new int[] {android.R.attr.state_checked},
                    new int[] {android.R.attr.state_pressed},
                    new int[] {}
            };
            int[] colors = new int[] {
                    checkedPressedColor,
                    checkedColor,
                    pressedColor,
                    defaultColor
            };
            colorStateList = new ColorStateList(states, colors);

            // Refreshing the drawable state makes drawableStateChanged apply the color for the
            // current state right away.
            refreshDrawableState();
        }
    }

    public void setDefaultColorResource(int defaultColorResource) {
        setDefaultColor(getResources().getColor(defaultColorResource));
    }

    /**
     * The checked color comes from a fixed resource while the pressed colors are cleared, so
     * updateColors derives both from the new default and checked colors.
     */
    public final void setDefaultAndCheckedColorResources(int defaultResource) {
        int color = getResources().getColor(defaultResource);
        int checkedColorValue = getResources().getColor(2131820568);
        defaultColor = color;
        hasDefaultColor = true;
        checkedColor = checkedColorValue;
        hasPressedColor = false;
        hasCheckedPressedColor = false;
        updateColors();
    }

    /**
     * The checked color follows the default, so checking the view only changes the tint through
     * derived pressed colors.
     */
    public void setDefaultColor(int color) {
        defaultColor = color;
        hasDefaultColor = true;
        checkedColor = defaultColor;
        hasPressedColor = false;
        hasCheckedPressedColor = false;
        updateColors();
    }

    /**
     * All four colors are explicit, so updateColors derives none of them.
     */
    public final void setColors(int defaultColor, int checkedColor, int pressedColor, int checkedPressedColor) {
        this.defaultColor = defaultColor;
        hasDefaultColor = true;

        this.checkedColor = checkedColor;

        this.pressedColor = pressedColor;
        hasPressedColor = true;

        this.checkedPressedColor = checkedPressedColor;
        hasCheckedPressedColor = true;

        updateColors();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // In single-state mode the fixed filter from updateColors stays; defaultColor is the
        // fallback when no row matches.
        if (!singleState && colorStateList != null) {
            setColorFilter(ColorFilterUtil.createColorFilter(colorStateList.getColorForState(getDrawableState(), defaultColor)));
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Rebuilding the drawable state runs onCreateDrawableState and drawableStateChanged, so
        // the tint follows the new checked value.
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
