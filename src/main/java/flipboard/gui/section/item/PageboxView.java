package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * A view that shows a pagebox: a group of items or suggestions placed on a page of its own.
 */
public interface PageboxView extends SectionViewHolder {
    void setPagebox(SidebarGroup pagebox);
}
