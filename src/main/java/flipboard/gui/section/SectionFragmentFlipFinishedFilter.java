/*
 * Rx filter predicate that passes only flip events whose message is FLIP_FINISHED and rejects all
 * others; the stored fragment is never read.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlipUtil;

import rx.functions.Func1;

class SectionFragmentFlipFinishedFilter implements Func1<FlipUtil.FlipEvent, Boolean> {
    final SectionFragment fragment;

    SectionFragmentFlipFinishedFilter(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Boolean call(FlipUtil.FlipEvent event) {
        return Boolean.valueOf(event.message == FlipUtil.Message.FLIP_FINISHED);
    }
}
