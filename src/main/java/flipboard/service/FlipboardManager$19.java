package flipboard.service;

import flipboard.activities.FlipboardActivity;

class FlipboardManager$19 implements Runnable {
    final /* synthetic */ FlipboardManager this$0;

    FlipboardManager$19(FlipboardManager this$0) {
        this.this$0 = this$0;
    }

    /**
     * Passes no activity to relaunchApp.
     */
    @Override
    public void run() {
        this.this$0.relaunchApp((FlipboardActivity) null);
    }
}
