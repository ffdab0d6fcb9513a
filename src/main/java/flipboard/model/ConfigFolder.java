package flipboard.model;

import java.util.List;

/**
 * A group of the content guide (groupid e.g. "exploreSpotlight", "new") and its sections.
 */
public class ConfigFolder extends ContentDrawerListItemBase {
    public String groupid;
    public String remoteid;
    public List<ConfigSection> sections;

    public boolean isGroup(String group) {
        return group.equals(groupid);
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
