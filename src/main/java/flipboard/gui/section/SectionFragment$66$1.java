package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLToast;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

/**
 * Result of removing a contributor from a magazine section.
 */
class SectionFragment$66$1 implements Flap.TypedResultObserver {
    final SectionFragment$66 this$1;

    SectionFragment$66$1(SectionFragment$66 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final       void notifySuccess(Object result) {
        // On success the magazines are refetched. A still-visible magazine reloads the section.
        // Otherwise the activity is finished, but only while it is resumed.
        FlipboardManager.instance.currentUser.fetchMagazines();
        if (this.this$1.val$magazine.isMagazineVisible()) {
            this.this$1.this$0.section.updateNow(true);
        } else {
            FlipboardActivity activity = (FlipboardActivity) this.this$1.this$0.getActivity();
            if (!(activity == null || !activity.resumed)) {
                FlipboardManager.instance.runOnMainThread(new SectionFragment$66$1$1(this, activity));
            }
        }
    }

    @Override
    public final       void notifyFailure(String error) {
        // On failure an error toast appears only if the activity is still attached and resumed.
        FlipboardActivity activity = (FlipboardActivity) this.this$1.this$0.getActivity();
        if (activity != null && activity.resumed) {
            FLToast.showError(activity, activity.getString(2131427934));
        }
    }
}
