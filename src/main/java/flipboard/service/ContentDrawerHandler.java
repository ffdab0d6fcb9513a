package flipboard.service;

import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the content drawer (the content guide and the services).
 */
public class ContentDrawerHandler {
    public static final Log log = Log.forName("content-drawer");

    /** The content-guide sections as rows, leaving out those marked invisible. */
    public static List<ContentDrawerListItem> toListItems(List<ConfigSection> sections) {
        List<ContentDrawerListItem> items = new ArrayList<>();
        if (sections != null) {
            for (ConfigSection section : sections) {
                if (!section.isInvisible()) {
                    items.add(section);
                }
            }
        }
        return items;
    }
}
