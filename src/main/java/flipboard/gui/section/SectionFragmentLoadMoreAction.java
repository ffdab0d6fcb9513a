/*
 * Flip-event action that, for FLIP_NEXT_TO_LOAD_MORE events only, asks the section for more items
 * and puts the fragment in its loading state. On phones it also flips on to the next page.
 */
package flipboard.gui.section;

import flipboard.app.FlipboardApplication;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;

import rx.functions.Action1;

class SectionFragmentLoadMoreAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;
    final FlipTransitionViews flipViews;

    SectionFragmentLoadMoreAction(SectionFragment fragment, FlipTransitionViews flipViews) {
        this.fragment = fragment;
        this.flipViews = flipViews;
    }

    @Override
    public void call(FlipUtil.FlipEvent flipEvent) {
        if (flipEvent.message == FlipUtil.Message.FLIP_NEXT_TO_LOAD_MORE) {
            fragment.section.requestUpdateWithKey(true, null, null);
            fragment.setLoading(true);
            // Only in phone mode does the view flip forward on its own after the request.
            if (FlipboardApplication.instance.isPhoneMode()) {
                flipViews.flipNext();
            }
        }
    }
}
