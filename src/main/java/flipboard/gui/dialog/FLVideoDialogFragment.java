package flipboard.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Dialog fragment that hosts a custom video view.
 */
public class FLVideoDialogFragment extends FLDialogFragment {
    public View customView;
    ViewGroup customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Style and theme are set in two steps: first the base dialog setup, then this fragment's
        // own style and theme.
        super.onCreate(savedInstanceState);
        // Frameless dialog style with the app's own theme in place of the default panel theme
        setStyle(STYLE_NO_FRAME, 2131558559);
        setRetainInstance(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903477, container, true);
        customViewContainer = (ViewGroup) view.findViewById(2131887172);
        // customView is normally set before the view is created. It is attached only if it is
        // already present.
        if (customView != null) {
            customViewContainer.addView(customView);
        }
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Nothing to show, so remove this fragment again
        if (customView == null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * The view is removed and cleared before the callback runs. With no view shown this does
     * nothing, so a second call does not notify again.
     */
    public final void hideCustomView() {
        if (customView != null) {
            customViewContainer.removeView(customView);
            customView = null;

            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onStop() {
        // The custom view is hidden and its callback runs before super.onStop() does.
        hideCustomView();
        super.onStop();
    }
}
