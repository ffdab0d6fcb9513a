package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a service's section list or share targets; pageKey asks for the next page.
 */
public class SectionListResult extends JsonSerializable {
    public List<SectionListItem> results;
    public String pageKey;

    public List<ContentDrawerListItem> getItems() {
        return results != null ? new ArrayList<ContentDrawerListItem>(results) : null;
    }
}
