package flipboard.gui.section;

import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.Commentary;
import flipboard.model.Magazine;

/**
 * Confirm dialog for removing a contributor. Only the positive button acts. It hands the account
 * service, the commentary and a result observer to the section.
 */
class SectionFragmentRemoveContributorDialogAdapter extends FLDialogAdapter {
    final SectionFragment fragment;
    final String accountServiceToRemove;
    final Commentary commentary;
    final Magazine magazine;

    SectionFragmentRemoveContributorDialogAdapter(SectionFragment fragment, String accountServiceToRemove, Commentary commentary, Magazine magazine) {
        this.fragment = fragment;
        this.accountServiceToRemove = accountServiceToRemove;
        this.commentary = commentary;
        this.magazine = magazine;
    }

    @Override
    public final void onPositiveClick(DialogFragment dialogFragment) {
        this.fragment.section.removeContributor(this.accountServiceToRemove, this.commentary, new SectionFragmentRemoveContributorObserver(this));
    }
}
