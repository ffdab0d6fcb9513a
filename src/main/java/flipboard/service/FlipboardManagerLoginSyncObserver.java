package flipboard.service;

import flipboard.toolbox.Observer;

class FlipboardManagerLoginSyncObserver implements Observer {
    final flipboard.service.FlipboardManagerLoginObserver loginObserver;

    FlipboardManagerLoginSyncObserver(flipboard.service.FlipboardManagerLoginObserver loginObserver) {
        this.loginObserver = loginObserver;
    }

    /**
     * Either sync outcome counts as a finished login, so SUCCEEDED is reported even when the state
     * sync failed. Every other message is ignored.
     */
    @Override
    public final void onNotify(Object sender, Object msgObj, Object data) {
        flipboard.service.User.Message msg = (flipboard.service.User.Message) msgObj;
        if (msg == flipboard.service.User.Message.SYNC_FAILED || msg == flipboard.service.User.Message.SYNC_SUCCEEDED) {
            this.loginObserver.observer.onNotify(this.loginObserver.manager, FlipboardManager.LoginMessage.SUCCEEDED, null);
            this.loginObserver.manager.sectionsObservable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null);
        }
    }
}
