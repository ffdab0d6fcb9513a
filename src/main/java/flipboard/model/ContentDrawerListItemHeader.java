package flipboard.model;

/**
 * A header row of a content drawer list, with an optional subtitle.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public ContentDrawerListItemHeader(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
