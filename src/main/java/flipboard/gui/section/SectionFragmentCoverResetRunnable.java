package flipboard.gui.section;

import flipboard.activities.FeedActivity;

class SectionFragmentCoverResetRunnable implements Runnable {
    final SectionFragmentCoverResetObserver observer;

    SectionFragmentCoverResetRunnable(SectionFragmentCoverResetObserver observer) {
        this.observer = observer;
    }

    /**
     * Casts to FeedActivity, relying on the instanceof check made before this was posted.
     */
    @Override
    public void run() {
        ((FeedActivity) observer.fragment.getActivity()).updateTocItem(observer.fragment.section.tocItem);
    }
}
