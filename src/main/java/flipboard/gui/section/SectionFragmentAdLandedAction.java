/*
 * Flip-event action that, when the fragment has an ad manager, passes the fragment's current page
 * index to the ad manager's navigation queue; the event itself is never read.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlipUtil;

import rx.functions.Action1;

class SectionFragmentAdLandedAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;

    SectionFragmentAdLandedAction(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(FlipUtil.FlipEvent flipEvent) {
        if (fragment.adManager != null) {
            final int oldIndex = fragment.currentPageIndex;
            fragment.adManager.queueNavigationAction(oldIndex);
        }
    }
}
