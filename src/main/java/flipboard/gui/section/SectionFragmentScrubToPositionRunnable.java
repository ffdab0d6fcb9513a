/*
 * Moves the scrubber and the fragment's view index to a given position. When ads are managed, it
 * then queues the resulting page index with the ad manager on a background thread.
 */
package flipboard.gui.section;

import flipboard.service.FlipboardManager;

class SectionFragmentScrubToPositionRunnable implements Runnable {
    final SectionFragment fragment;
    final SectionScrubber scrubber;
    final int position;

    SectionFragmentScrubToPositionRunnable(SectionFragment fragment, SectionScrubber scrubber, int position) {
        this.fragment = fragment;
        this.scrubber = scrubber;
        this.position = position;
    }

    @Override
    public void run() {
        this.scrubber.setPosition(this.position);
        fragment.setCurrentViewIndex(this.position);
        if (fragment.adManager != null) {
            // Read after the index update and held in a final local, so the background task uses
            // this value and not a later one.
            final int oldIndex = fragment.currentPageIndex;
            FlipboardManager.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    fragment.adManager.queueNavigationAction(oldIndex);
                }
            });
        }
    }
}
