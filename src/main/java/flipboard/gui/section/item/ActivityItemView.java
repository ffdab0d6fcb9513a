package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An activity item (someone liked or shared an item): a line telling who did what, over the
 * view of the item it refers to.
 */
public class ActivityItemView extends PostItemTablet {
    private SectionViewHolder childView;

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildView(SectionViewHolder childView) {
        this.childView = childView;
        addView(childView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setText(titleView, item.getAuthorDisplayName());
        setText(excerptView, item.getPlainText());
        childView.bind(section, item.refersTo);
    }
}
