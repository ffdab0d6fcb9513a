package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;

/**
 * Finishes the captured activity. It is posted to the main thread after a contributor removal
 * succeeds.
 */
class SectionFragment$66$1$1 implements Runnable {
    final SectionFragment$66$1 this$2;
    final FlipboardActivity val$activity;

    SectionFragment$66$1$1(SectionFragment$66$1 this$2, FlipboardActivity activity) {
        this.this$2 = this$2;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        this.val$activity.finish();
    }
}
