package flipboard.model;

/**
 * A header row that also offers switching the content guide edition.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(String title, GuideSwitch guideSwitch) {
        this.title = title;
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return 9;
    }
}
