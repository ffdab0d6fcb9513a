/*
 * Flip-event action that marks pages read once flipping has stopped and the current view is the
 * last group, passing a copy of the groups list. Landing anywhere else only logs a debug line.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.util.Log;

import java.util.ArrayList;

import rx.functions.Action1;

class SectionFragmentMarkReadAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;
    final FlipTransitionViews flipViews;

    SectionFragmentMarkReadAction(SectionFragment fragment, FlipTransitionViews flipViews) {
        this.fragment = fragment;
        this.flipViews = flipViews;
    }

    @Override
    public void call(FlipUtil.FlipEvent event) {
        // While a flip is still running nothing happens, not even the log line.
        if (!flipViews.isFlipping()) {
            int index = flipViews.getCurrentViewIndex();
            if (index == fragment.groups.size() - 1) {
                ArrayList groupsCopy = new ArrayList(fragment.groups);
                fragment.markPagesRead(index, groupsCopy);
            } else {
                Log.mainLog.debug("no marking as read, you fast little flipper you!");
            }
        }
    }
}
