package flipboard.gui.section;

import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.Commentary;
import flipboard.model.Magazine;

/**
 * Confirm dialog for removing a contributor. Only the positive button acts. It hands the account
 * service, the commentary and a result observer to the section.
 */
class SectionFragment$66 extends FLDialogAdapter {
    final SectionFragment this$0;
    final String val$accountServiceToRemove;
    final Commentary val$commentary;
    final Magazine val$magazine;

    SectionFragment$66(SectionFragment this$0, String str, Commentary commentary, Magazine magazine) {
        this.this$0 = this$0;
        this.val$accountServiceToRemove = str;
        this.val$commentary = commentary;
        this.val$magazine = magazine;
    }

    @Override
    public final void onPositiveClick(DialogFragment dialogFragment) {
        this.this$0.section.removeContributor(this.val$accountServiceToRemove, this.val$commentary, new SectionFragment$66$1(this));
    }
}
