package flipboard.service;

import java.util.TimerTask;

class FlipboardManagerLastActivityStoppedTask extends TimerTask {
    final FlipboardManager manager;

    FlipboardManagerLastActivityStoppedTask(FlipboardManager manager) {
        this.manager = manager;
    }

    /**
     * Timer runs this on its own background thread, not the main thread.
     */
    @Override
    public void run() {
        this.manager.onLastActivityStopped();
    }
}
