package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a service's section list (type "feed" opens a section, "folder" holds sections),
 * or a share target. pageKey asks for the next page of a folder.
 */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    public String pageKey;
    @SerializedName("default")
    public boolean _default;
    public List<SectionListItem> sections;

    @Override
    public boolean isFolder() {
        return "folder".equals(type);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return sections != null ? new ArrayList<ContentDrawerListItem>(sections) : null;
    }

    @Override
    public int getItemType() {
        return 8;
    }
}
