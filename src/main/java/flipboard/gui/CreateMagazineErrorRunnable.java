/*
 * Shows the failure toast for a magazine creation request on the activity that started it. The
 * observer's failure callback posts it to the main thread.
 */
package flipboard.gui;

import flipboard.io.NetworkManager;

class CreateMagazineErrorRunnable implements Runnable {
    final CreateMagazineObserver observer;

    CreateMagazineErrorRunnable(CreateMagazineObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        // Uses one message when the network is unusable and a different one otherwise.
        String errorText = (!NetworkManager.instance.isNetworkUsable())
                ? observer.controller.activity.getString(2131427659)
                : observer.controller.activity.getString(2131427658);
        observer.controller.activity.getToast().showWithIcon(2130837982, errorText);
    }
}
