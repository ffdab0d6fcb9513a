/*
 * Rx filter predicate that passes a flip event only when isSelfSection is set and the flip views'
 * current index is the last group. For example, index 9 passes with 10 groups. The event itself is
 * not read.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;

import rx.functions.Func1;

class SectionFragmentLastPageFilter implements Func1<FlipUtil.FlipEvent, Boolean> {
    final SectionFragment fragment;
    final FlipTransitionViews flipViews;

    SectionFragmentLastPageFilter(SectionFragment fragment, FlipTransitionViews flipViews) {
        this.fragment = fragment;
        this.flipViews = flipViews;
    }

    @Override
    public Boolean call(FlipUtil.FlipEvent flipEvent) {
        return Boolean.valueOf(fragment.isSelfSection && flipViews.getCurrentViewIndex() == fragment.groups.size() - 1);
    }
}
