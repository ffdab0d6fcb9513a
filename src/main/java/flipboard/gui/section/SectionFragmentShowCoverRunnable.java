package flipboard.gui.section;

/**
 * Task that asks the fragment to show its section cover when run.
 */
class SectionFragmentShowCoverRunnable implements Runnable {
    final SectionFragment fragment;

    SectionFragmentShowCoverRunnable(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showSectionCover();
    }
}
