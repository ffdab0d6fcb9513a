package flipboard.gui.section;

import flipboard.model.FeedItem;

import java.util.List;

class SectionFragmentProcessItemsRunnable implements Runnable {
    final SectionFragment fragment;
    final boolean isUpdate;

    SectionFragmentProcessItemsRunnable(final SectionFragment fragment, final boolean isUpdate) {
        this.fragment = fragment;
        this.isUpdate = isUpdate;
    }

    @Override
    public void run() {
        // The section's items may still be null when this runs, and then nothing is processed. The
        // update flag is passed through unchanged.
        List<FeedItem> items = this.fragment.section.items;
        if (items != null) {
            this.fragment.processNewItems(items, this.isUpdate);
        }
    }
}
