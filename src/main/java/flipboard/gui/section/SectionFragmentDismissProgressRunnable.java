package flipboard.gui.section;

/**
 * Runnable that dismisses the fragment's fetch progress indicator.
 */
class SectionFragmentDismissProgressRunnable implements Runnable {
    final SectionFragment fragment;

    SectionFragmentDismissProgressRunnable(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.dismissFetchProgress();
    }
}
