package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.Load;

/**
 * An item that is a link to a section: the section's image, title and description.
 */
public class SectionLinkItemView extends PostItemTablet {
    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        setText(titleView, item.section != null ? item.section.title : item.title);
        setText(excerptView, item.section != null ? item.section.description : item.getStrippedExcerptText());
        if (item.section != null && item.section.image != null && item.section.image.hasValidUrl()) {
            imageView.setVisibility(VISIBLE);
            Load.newLoader(getContext()).load(item.section.image).intoMediaView(imageView);
        } else {
            imageView.setVisibility(isFullBleed() ? INVISIBLE : GONE);
        }
    }
}
