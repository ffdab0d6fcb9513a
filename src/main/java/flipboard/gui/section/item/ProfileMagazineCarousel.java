package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The magazines of a profile, in a carousel that scrolls sideways; a magazine opens its section.
 */
public class ProfileMagazineCarousel extends PageboxList {
    public ProfileMagazineCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        super.bind(section, item);
        PostItemTablet.setText(titleView, item.title);
        setRows(item.items);
    }
}
