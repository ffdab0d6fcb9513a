/*
 * Listens to ad manager notifications and, for AD_RECEIVED only, hands the ad to
 * SectionFragmentAdReceivedRunnable on the main thread; other messages are ignored.
 */
package flipboard.gui.section;

import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.toolbox.Observer;

class SectionFragmentAdReceivedObserver implements Observer {
    final SectionFragment fragment;

    SectionFragmentAdReceivedObserver(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onNotify(Object object, Object o2, Object o3) {
        // The second argument carries the message and the third the ad; both are cast before the
        // message is checked.
        FLAdManager.Message message = (FLAdManager.Message) o2;
        Ad ad = (Ad) o3;

        if (message == FLAdManager.Message.AD_RECEIVED) {
            fragment.flipboardManager.runOnMainThread(new SectionFragmentAdReceivedRunnable(this, ad));
        }
    }
}
