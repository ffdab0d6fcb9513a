package flipboard.model;

import java.util.List;

/**
 * A row that shows its sections as a carousel of bricks.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 11;
    }
}
