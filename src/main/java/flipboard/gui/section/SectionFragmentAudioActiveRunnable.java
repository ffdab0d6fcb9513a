package flipboard.gui.section;

/**
 * Main-thread task posted by SectionFragmentAudioObserver when audio becomes active; it refreshes
 * the fragment's scrubber.
 */
class SectionFragmentAudioActiveRunnable implements Runnable {
    final SectionFragmentAudioObserver observer;

    SectionFragmentAudioActiveRunnable(SectionFragmentAudioObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.fragment.updateScrubber();
    }
}
