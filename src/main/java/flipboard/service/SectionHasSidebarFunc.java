package flipboard.service;

import flipboard.model.SidebarGroup;

import java.util.List;

import rx.functions.Func1;

/**
 * Whether the section's sidebar holds anything to show, so its title can open the sidebar.
 */
public class SectionHasSidebarFunc implements Func1<List<SidebarGroup>, Boolean> {
    final Section section;

    public SectionHasSidebarFunc(Section section) {
        this.section = section;
    }

    @Override
    public Boolean call(List<SidebarGroup> sidebarGroups) {
        if (sidebarGroups != null) {
            for (SidebarGroup group : sidebarGroups) {
                if (group.items != null && !group.items.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
