/*
 * Resets the scrubber and the fragment's view index to page 0. When an ad manager exists, it is
 * told the resulting page index on a background thread.
 */
package flipboard.gui.section;

import flipboard.service.FlipboardManager;

class SectionFragmentScrubToStartRunnable implements Runnable {
    final SectionFragment fragment;
    final SectionScrubber scrubber;

    SectionFragmentScrubToStartRunnable(SectionFragment fragment, SectionScrubber scrubber) {
        this.fragment = fragment;
        this.scrubber = scrubber;
    }

    @Override
    public void run() {
        this.scrubber.setPosition(0);
        fragment.setCurrentViewIndex(0);
        if (fragment.adManager != null) {
            // Captured once here, so the background task does not see a later page index.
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
