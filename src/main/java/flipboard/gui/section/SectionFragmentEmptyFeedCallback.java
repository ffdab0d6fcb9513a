/*
 * Callback given to the update request made for an empty feed. Whatever its argument, it posts
 * SectionFragmentShowDialogRunnable so the empty-feed dialog is shown on the main thread.
 */
package flipboard.gui.section;

import flipboard.util.Callback;

class SectionFragmentEmptyFeedCallback implements Callback<Object> {
    final SectionFragmentNewItemsAction action;

    SectionFragmentEmptyFeedCallback(SectionFragmentNewItemsAction action) {
        this.action = action;
    }

    @Override
    public final void call(Object o) {
        action.fragment.flipboardManager.runOnMainThread(new SectionFragmentShowDialogRunnable(this));
    }
}
