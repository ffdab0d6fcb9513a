package flipboard.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference of the app's settings screens, usable from code and from preference XML.
 */
public class FLPreference extends Preference {
    public FLPreference(Context context) {
        super(context);
    }

    public FLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
