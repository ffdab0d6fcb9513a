package flipboard.gui.section;

class SectionFragment$6 implements Runnable {
    final SectionFragment val$fragment;

    SectionFragment$6(SectionFragment this$0) {
        this.val$fragment = this$0;
    }

    @Override
    public void run() {
        this.val$fragment.scrubber.setLoading(false);
        // Stops the busy indicator. Only the "nytimes" content service also hides the page labels.
        // A null service keeps them.
        String service = this.val$fragment.section.getContentService();
        if (service != null && service.equals("nytimes"))
            this.val$fragment.scrubber.hideLabels();
    }
}
