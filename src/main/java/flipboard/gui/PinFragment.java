package flipboard.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardFragment;
import flipboard.model.ConfigSetting;
import flipboard.model.PinWrapper;
import flipboard.service.FlipboardManager;

/**
 * The pin validator screen (GenericFragmentActivity type 18): lists the Pins entries of the
 * config file as the app has read them.
 */
public class PinFragment extends FlipboardFragment {
    public static PinFragment newInstance() {
        return new PinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        ConfigSetting config = FlipboardManager.instance.getConfigSettings();
        StringBuilder pins = new StringBuilder();
        if (config.Pins != null) {
            for (PinWrapper pin : config.Pins) {
                pins.append(pin).append('\n');
            }
        }
        text.setText(pins);
        return text;
    }
}
