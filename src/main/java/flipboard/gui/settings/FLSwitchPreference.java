package flipboard.gui.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * SwitchPreference of the app's settings screens, usable from code and from preference XML.
 */
public class FLSwitchPreference extends SwitchPreference {
    public FLSwitchPreference(Context context) {
        super(context);
    }

    public FLSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
