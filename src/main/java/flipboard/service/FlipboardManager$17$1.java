package flipboard.service;

import flipboard.toolbox.Observer;

class FlipboardManager$17$1 implements Observer {
    final /* synthetic */ flipboard.service.FlipboardManager$17 this$1;

    FlipboardManager$17$1(flipboard.service.FlipboardManager$17 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Either sync outcome counts as a finished login, so SUCCEEDED is reported even when the state
     * sync failed. Every other message is ignored.
     */
    @Override
    public final void onNotify(Object obj, Object msgObj, Object obj2) {
        flipboard.service.User.Message msg = (flipboard.service.User.Message) msgObj;
        if (msg == flipboard.service.User.Message.SYNC_FAILED || msg == flipboard.service.User.Message.SYNC_SUCCEEDED) {
            this.this$1.observer.onNotify(this.this$1.this$0, FlipboardManager.LoginMessage.SUCCEEDED, null);
            this.this$1.this$0.sectionsObservable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null);
        }
    }
}
