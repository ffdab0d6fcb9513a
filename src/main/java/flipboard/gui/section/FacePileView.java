package flipboard.gui.section;

import android.content.Context;

import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.model.Author;
import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces of the authors of the items that refer to an item.
 */
public class FacePileView extends OverlappingFacePileView {
    public FacePileView(Context context) {
        super(context);
    }

    public void setItems(List<FeedItem> items) {
        List<Author> authors = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            authors.add(new Author(item));
        }
        setFacePileList(authors);
    }

    /** Faces are dimmed a little on the inverted (dark) background. */
    public void setInverted(boolean inverted) {
        setAlpha(inverted ? 0.9f : 1f);
    }
}
