package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tinted image that flips between checked and unchecked on every click, unless a click listener
 * sets its state.
 */
public class FLChameleonToggleButton extends FLChameleonImageView {
    public FLChameleonToggleButton(Context context) {
        super(context);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        if (!hasOnClickListeners()) {
            toggle();
        }
        return super.performClick();
    }
}
