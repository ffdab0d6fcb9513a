/*
 * Refreshes the title icon of each section page in the flip views. It then rebuilds the fragment's
 * sidebar groups from the section's sidebar, leaving out any group whose page box already matches
 * one of the main groups. Nothing happens when the fragment has no flip views.
 */
package flipboard.gui.section;

import flipboard.app.flipping.FlippingContainer;
import flipboard.model.SidebarGroup;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;
import rx.schedulers.Schedulers;

class SectionFragmentClearSidebarRunnable implements Runnable {
    final SectionFragment fragment;

    SectionFragmentClearSidebarRunnable(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.flipViews != null) {
            for (final FlippingContainer fContainer : fragment.flipViews.getFlippableViews()) {
                SectionPage page = (SectionPage) fContainer.getChild();
                if (page != null) {
                    page.updateTitleIcon();
                }
            }
            // The fragment's list is emptied before loading, so the mapping below refills it from
            // scratch.
            fragment.sidebarGroups.clear();

            fragment.section.loadSidebar().map(new Func1<List<SidebarGroup>, List<SidebarGroup>>() {
                @Override
                public List<SidebarGroup> call(List<SidebarGroup> sideGroups) {
                    for (SidebarGroup group : sideGroups) {
                        boolean alreadyInMain = false;
                        // Linear scan that stops at the first main group whose page box matches;
                        // main groups without a page box never match.
                        for (int i = 0; i < fragment.groups.size() && !alreadyInMain; i++) {
                            Group g = fragment.groups.get(i);
                            if (g.pagebox != null) {
                                if (g.pagebox.samePage(group)) {
                                    alreadyInMain = true;
                                }
                            }
                        }
                        if (!alreadyInMain) {
                            fragment.sidebarGroups.add(group);
                        }
                    }
                    // The returned list is a new ArrayList, separate from the fragment's own
                    // sidebar list.
                    List<SidebarGroup> list = new ArrayList<SidebarGroup>(fragment.sidebarGroups);

                    return list;
                }
            }).observeOn(Schedulers.computation()).subscribe();
        }
    }
}
