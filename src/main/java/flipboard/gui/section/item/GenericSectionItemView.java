package flipboard.gui.section.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An item shown by a fixed layout (a muted item, the refresh prompt): the layout's views, tagged
 * with the item.
 */
public class GenericSectionItemView extends FrameLayout implements SectionViewHolder {
    private FeedItem item;

    public GenericSectionItemView(Context context, ViewGroup parent, int layoutRes) {
        super(context);
        inflate(context, layoutRes, this);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }
}
