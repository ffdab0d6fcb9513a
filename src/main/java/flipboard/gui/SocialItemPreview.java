package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.FeedItem;

/**
 * The item the comments are about, shown above them: its title, or its text when it has no title.
 */
public class SocialItemPreview extends FLTextView {
    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        String title = item.getTitle();
        setText(title != null ? title : item.getPlainText());
    }
}
