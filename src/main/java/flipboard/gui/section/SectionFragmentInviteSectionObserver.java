/*
 * Waits for the section's update to end, then stops observing and shows the invite dialog through
 * the callback that registered it. Messages that are not end messages are ignored.
 */
package flipboard.gui.section;

import flipboard.service.Section;
import flipboard.toolbox.Observer;

class SectionFragmentInviteSectionObserver implements Observer {
    final SectionFragmentInviteCallback inviteCallback;

    SectionFragmentInviteSectionObserver(SectionFragmentInviteCallback callback) {
        this.inviteCallback = callback;
    }

    @Override
    public final void onNotify(Object source, Object obj1, Object obj2) {
        Section section = (Section) source;
        Section.Message message = (Section.Message) obj1;

        if (message.isEndMessage()) {
            section.removeObserver(this);
            inviteCallback.showInviteDialog();
        }
    }
}
