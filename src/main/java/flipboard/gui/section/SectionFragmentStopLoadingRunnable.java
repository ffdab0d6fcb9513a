package flipboard.gui.section;

class SectionFragmentStopLoadingRunnable implements Runnable {
    final SectionFragment fragment;

    SectionFragmentStopLoadingRunnable(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.scrubber.setLoading(false);
        // Stops the busy indicator. Only the "nytimes" content service also hides the page labels.
        // A null service keeps them.
        String service = this.fragment.section.getContentService();
        if (service != null && service.equals("nytimes"))
            this.fragment.scrubber.hideLabels();
    }
}
