package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.FLTextView;

/**
 * An action button of an attribution header: its icon is the compound drawable set in its layout,
 * its text the count of the action.
 */
public class AttributionButtonWithText extends FLTextView {
    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
