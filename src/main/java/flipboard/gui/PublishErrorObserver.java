/*
 * Shows an error toast when publishing a flip fails. It uses the application context and picks the
 * message by whether the network is usable.
 */
package flipboard.gui;

import android.content.Context;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.toolbox.rx.ObserverAdapter;

final class PublishErrorObserver extends ObserverAdapter<String> {
    @Override
    public final void onError(Throwable e) {
        Context apptx = FlipboardApplication.instance;
        String errorText = (!NetworkManager.instance.isNetworkUsable())
                ? apptx.getString(2131427659)
                : apptx.getString(2131427658);
        new FLToast(apptx).showWithIcon(2130837982, errorText);
    }
}
