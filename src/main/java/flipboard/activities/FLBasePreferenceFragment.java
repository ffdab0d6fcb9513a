package flipboard.activities;

import android.preference.PreferenceFragment;

/**
 * Base of the app's settings screens: a framework preference fragment.
 */
public class FLBasePreferenceFragment extends PreferenceFragment {
}
