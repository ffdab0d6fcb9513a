/*
 * Flip-event action that moves the fragment to the event's page index and syncs the scrubber to
 * it. The scrubber is hidden while an ad page is shown.
 */
package flipboard.gui.section;

import android.view.View;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;

import rx.functions.Action1;

class SectionFragmentFlipScrubberAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;
    final FlipTransitionViews flipViews;

    SectionFragmentFlipScrubberAction(SectionFragment fragment, FlipTransitionViews flipViews) {
        this.fragment = fragment;
        this.flipViews = flipViews;
    }

    @Override
    public void call(FlipUtil.FlipEvent flipEvent) {
        fragment.setCurrentViewIndex(flipEvent.index);
        // The scrubber is optional; without it only the view index is updated.
        if (fragment.scrubber != null) {
            fragment.scrubber.setPosition(fragment.currentPageIndex);
            if (flipViews.getPageView(fragment.currentPageIndex) instanceof SectionAdPage) {
                // The scrubber hides on ad pages but keeps its layout space.
                fragment.scrubber.setVisibility(View.INVISIBLE);
            } else {
                flipEvent.container.getChild();
                // Any non-ad page makes the scrubber visible again after an ad page has hidden it.
                fragment.scrubber.setVisibility(View.VISIBLE);
            }
        }
    }
}
