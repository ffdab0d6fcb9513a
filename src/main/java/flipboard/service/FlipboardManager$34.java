package flipboard.service;

import java.util.TimerTask;

class FlipboardManager$34 extends TimerTask {
    final /* synthetic */ FlipboardManager this$0;

    FlipboardManager$34(FlipboardManager this$0) {
        this.this$0 = this$0;
    }

    /**
     * Timer runs this on its own background thread, not the main thread.
     */
    @Override
    public void run() {
        this.this$0.onLastActivityStopped();
    }
}
