package flipboard.gui.section;

/**
 * Runnable that dismisses the fragment's fetch progress indicator.
 */
class SectionFragment$8 implements Runnable {
    final SectionFragment val$fragment;

    SectionFragment$8(SectionFragment this$0) {
        this.val$fragment = this$0;
    }

    @Override
    public void run() {
        this.val$fragment.dismissFetchProgress();
    }
}
