package flipboard.gui.section;

import flipboard.model.FeedItem;

import java.util.List;

class SectionFragment$7 implements Runnable {
    final SectionFragment val$fragment;
    final boolean val$passIsUpdate;

    SectionFragment$7(final SectionFragment fragment, final boolean isUpdate) {
        this.val$fragment = fragment;
        this.val$passIsUpdate = isUpdate;
    }

    @Override
    public void run() {
        // The section's items may still be null when this runs, and then nothing is processed. The
        // update flag is passed through unchanged.
        List<FeedItem> items = this.val$fragment.section.items;
        if (items != null) {
            this.val$fragment.processNewItems(items, this.val$passIsUpdate);
        }
    }
}
