package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

/**
 * A status update: its author with avatar, its text with links, and its age.
 */
public class StatusItemView extends PostItemTablet {
    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        setText(titleView, ItemDisplayUtil.getAuthorDisplayName(item));
        setText(excerptView, FLTextUtil.linkifyText(item.getPlainText(), item.sectionLinks, section, item.flintAd, "layout"));
        setText(attributionView, item.dateCreated > 0 ? TimeUtil.formatSmart(getContext(), item.dateCreated * 1000L) : null);
        if (item.authorImage != null && item.authorImage.hasValidUrl()) {
            Load.newLoader(getContext()).load(item.authorImage).intoMediaView(imageView);
        } else {
            imageView.setDrawable(ItemDisplayUtil.getAvatarPlaceholder(getContext(), item.authorDisplayName, imageView.getLayoutParams().width));
        }
    }
}
