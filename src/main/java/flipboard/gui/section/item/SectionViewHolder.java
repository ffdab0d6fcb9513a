package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one item of a section page.
 */
public interface SectionViewHolder {
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** The view of action index (0: flip), or null. */
    View getActionView(int index);

    void setOnActionClickListener(int index, View.OnClickListener listener);

    boolean isActionDisabled(int index);

    boolean isFullBleed();
}
