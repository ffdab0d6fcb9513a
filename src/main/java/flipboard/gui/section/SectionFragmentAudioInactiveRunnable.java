package flipboard.gui.section;

/**
 * Main-thread task posted by SectionFragmentAudioObserver when audio becomes inactive; it
 * refreshes the fragment's scrubber.
 */
class SectionFragmentAudioInactiveRunnable implements Runnable {
    final SectionFragmentAudioObserver observer;

    SectionFragmentAudioInactiveRunnable(SectionFragmentAudioObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.fragment.updateScrubber();
    }
}
