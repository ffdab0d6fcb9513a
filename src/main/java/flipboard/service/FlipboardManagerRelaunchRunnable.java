package flipboard.service;

import flipboard.activities.FlipboardActivity;

class FlipboardManagerRelaunchRunnable implements Runnable {
    final FlipboardManager manager;

    FlipboardManagerRelaunchRunnable(FlipboardManager manager) {
        this.manager = manager;
    }

    /**
     * Passes no activity to relaunchApp.
     */
    @Override
    public void run() {
        this.manager.relaunchApp((FlipboardActivity) null);
    }
}
