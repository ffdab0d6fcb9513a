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

    /** The view of action index (0: flip), or null: by default a holder has no actions. */
    default View getActionView(int index) {
        return null;
    }

    default void setOnActionClickListener(int index, View.OnClickListener listener) {
    }

    default boolean isActionDisabled(int index) {
        return false;
    }

    boolean isFullBleed();
}
