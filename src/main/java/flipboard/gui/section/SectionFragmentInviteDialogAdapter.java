/*
 * Listens to the invite dialog. The positive button opens the section with the origin "invite"
 * only when the section has no content. Dismissing flips to the next page when the section has
 * content and flip views exist.
 */
package flipboard.gui.section;

import android.support.v4.app.DialogFragment;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.util.ActivityUtil;

class SectionFragmentInviteDialogAdapter extends FLDialogAdapter {
    final SectionFragmentInviteCallback inviteCallback;

    SectionFragmentInviteDialogAdapter(SectionFragmentInviteCallback callback) {
        this.inviteCallback = callback;
    }

    @Override
    public final void onPositiveClick(DialogFragment dialogFragment) {
        if (!inviteCallback.fragment.section.hasContent()) {
            // The superclass handling and the opening of the section happen only in the no-content
            // case; with content, the positive click does nothing here.
            super.onPositiveClick(dialogFragment);
            ActivityUtil.openSection(inviteCallback.activity, inviteCallback.fragment.section, "invite");
        }
    }

    @Override
    public final void onDismiss(DialogFragment dialogFragment) {
        if (inviteCallback.fragment.section.hasContent()) {
            FlipTransitionViews flipViews = inviteCallback.fragment.flipViews;
            if (flipViews != null) {
                flipViews.flipNext();
            }
        }
    }
}
