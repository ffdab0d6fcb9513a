/*
 * Flip-event action that adds pages as the end nears and handles ad impressions and ad page
 * insertion. When isSelfSection is set, it also marks pages read.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;

import java.util.ArrayList;

import rx.functions.Action1;

class SectionFragmentFlipPageAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;
    final FlipTransitionViews flipViews;

    SectionFragmentFlipPageAction(SectionFragment fragment, FlipTransitionViews flipViews) {
        this.fragment = fragment;
        this.flipViews = flipViews;
    }

    @Override
    public void call(FlipUtil.FlipEvent flipEvent) {
        int oldIndex = fragment.currentPageIndex;
        int numFlipsLeft = flipViews.getRunningFlips();
        // Three more pages are added once the event index reaches the last three groups; for
        // example, with 10 groups this happens from index 7 on.
        if (fragment.flipViews != null && flipEvent.index >= fragment.groups.size() - 3) {
            fragment.addPages(3, false, true);
        }

        if (fragment.adManager != null) {
            // Impressions use the page index read before this event, and only when at most one
            // flip is still running.
            if (numFlipsLeft <= 1) {
                fragment.updateAdImpressions(oldIndex);
            }
            fragment.tryInsertAdPage(fragment.adManager);
        }
        if (fragment.isSelfSection) {
            // The marked index is one step against the flip direction: flipping next marks
            // currentPageIndex - 1, flipping back marks currentPageIndex + 1.
            int dir = flipEvent.direction == FlipUtil.Direction.NEXT ? -1 : 1;
            fragment.markPagesRead(fragment.currentPageIndex + dir, new ArrayList(fragment.groups));
        }
    }
}
