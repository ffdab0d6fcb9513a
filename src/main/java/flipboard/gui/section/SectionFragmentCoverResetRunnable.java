package flipboard.gui.section;

import flipboard.activities.FeedActivity;

class SectionFragmentCoverResetRunnable implements Runnable {
    final SectionFragmentCoverResetObserver observer;

    SectionFragmentCoverResetRunnable(SectionFragmentCoverResetObserver observer) {
        this.observer = observer;
    }

    /**
     * Casts to FeedActivity, checking again that the fragment is still attached to one.
     */
    @Override
    public void run() {
        if (observer.fragment.getActivity() instanceof FeedActivity) {
            ((FeedActivity) observer.fragment.getActivity()).updateTocItem(observer.fragment.section.tocItem);
        }
    }
}
