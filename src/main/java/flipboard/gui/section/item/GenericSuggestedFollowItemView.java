package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pagebox of suggested people, topics or magazines to follow; a row opens the suggestion.
 */
public class GenericSuggestedFollowItemView extends PageboxList {
    public GenericSuggestedFollowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
