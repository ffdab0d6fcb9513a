package flipboard.model;

/**
 * A section offered by the content guide, shown as a brick.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String subhead;
    public ConfigBrick brick;

    @Override
    public int getItemType() {
        return 4;
    }
}
