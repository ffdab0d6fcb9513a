package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;

/**
 * Base of the per-service settings classes. A service whose id names a subclass here (id "facebook"
 * → Facebook) gets a settings row in the app settings; each subclass keeps its values in its own
 * preferences file.
 */
public class Settings {
    public static SharedPreferences getPrefsFor(Class<? extends Settings> type) {
        return FlipboardApplication.instance.getSharedPreferences("settings_" + type.getSimpleName(), Context.MODE_PRIVATE);
    }
}
