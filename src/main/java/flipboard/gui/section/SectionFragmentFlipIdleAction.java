package flipboard.gui.section;

import flipboard.app.flipping.FlipUtil;

import rx.functions.Action1;

class SectionFragmentFlipIdleAction implements Action1<FlipUtil.FlipEvent> {
    final SectionFragment fragment;

    SectionFragmentFlipIdleAction(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(FlipUtil.FlipEvent flipEvent) {
        // Old pages are dropped first, then items are prefetched starting from the landed index.
        fragment.tryNukeOldPages();
        SectionFragment.prefetchItems(flipEvent.index, fragment.groups);
        // The page landed on shows the hint the user has not seen yet, if any
        if (flipEvent.container.getChild() instanceof SectionPage) {
            fragment.hintOverlay.show((SectionPage) flipEvent.container.getChild(), fragment.section);
        }
    }
}
