package flipboard.gui.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * CheckBoxPreference of the app's settings screens, usable from code and from preference XML.
 */
public class FLCheckBoxPreference extends CheckBoxPreference {
    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
