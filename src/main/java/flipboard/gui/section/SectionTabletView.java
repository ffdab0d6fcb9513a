/*
 * Flip-transition container for a section shown in tablet mode, with paging turned off. Flipping
 * past the end refreshes a section. With a tab-style root screen that is the owning fragment;
 * otherwise it is the SectionActivity's current page fragment, if that is a SectionFragment. Every
 * layout pass reports the view's size to FlipboardManager as the screen metrics.
 */
package flipboard.gui.section;

import android.content.Context;

import flipboard.activities.SectionActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.service.FlipboardManager;

public class SectionTabletView extends FlipTransitionViews {
    SectionFragment fragment;

    public SectionTabletView(Context context, SectionFragment fragment) {
        super(context, FlipboardApplication.instance.createFlipParams());
        this.fragment = fragment;
        this.tabletMode = true;
    }

    @Override
    protected final boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected final void onOverflip() {
        super.onOverflip();
        if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TAB) {
            this.fragment.refreshSection();
        } else {
            // Outside tab mode the context is cast to SectionActivity, so the view must be created
            // with that activity as its context.
            SectionActivity sectionActivity = (SectionActivity) getContext();
            if (sectionActivity.pageFragment instanceof SectionFragment) {
                ((SectionFragment) sectionActivity.pageFragment).refreshSection();
            }
        }
    }

    @Override
    protected void onLayout(boolean didChange, int left, int top, int right, int bottom) {
        super.onLayout(didChange, left, top, right, bottom);
        // The reported size is the view's own width and height, not the size of the display.
        FlipboardManager.instance.updateScreenMetrics(right - left, bottom - top, getContext());
    }
}
