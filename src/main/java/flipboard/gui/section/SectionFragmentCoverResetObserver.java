/*
 * Receives the result of a magazine cover reset and logs both outcomes. On success, and only when
 * the fragment sits in a FeedActivity, it posts SectionFragmentCoverResetRunnable to the main
 * thread.
 */
package flipboard.gui.section;

import flipboard.activities.FeedActivity;
import flipboard.service.Flap;
import flipboard.util.ShareHelper;

import java.util.Map;

class SectionFragmentCoverResetObserver implements Flap.TypedResultObserver<Map<String, Object>> {
    final SectionFragment fragment;

    SectionFragmentCoverResetObserver(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void notifySuccess(Map<String, Object> result) {
        ShareHelper.log.debug("successfully reseted the cover - %s", result);
        if (fragment.getActivity() instanceof FeedActivity) {
            fragment.flipboardManager.runOnMainThread(new SectionFragmentCoverResetRunnable(this));
        }
    }

    @Override
    public final void notifyFailure(String result) {
        // On failure it only logs; nothing is posted to the activity.
        ShareHelper.log.debug("reseting the magazine cover has failed %s", result);
    }
}
