package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The attribution of a social card: the header of the referring post, with linked caption.
 */
public class AttributionSocial extends AttributionServiceInfo {
    public AttributionSocial(Context context, AttributeSet attrs) {
        super(context, attrs);
        socialCard = true;
    }
}
