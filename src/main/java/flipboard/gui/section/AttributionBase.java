package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import java.util.List;

/**
 * Base of the attribution headers: the author row with its like, reply and share buttons, laid
 * out by the subclass with the measure and row helpers here.
 */
public abstract class AttributionBase extends ViewGroup implements Attribution {
    protected FlipboardActivity activity;
    protected List<View> actionViews;
    protected FeedItem feedItem;
    protected FeedItem primaryItem;
    protected Section section;
    protected ImageView avatarView;
    protected FLTextView titleTextView;
    protected FLMediaView serviceIconView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText replyButton;
    protected AttributionButtonWithText shareButton;
    protected boolean inverted;
    protected boolean needsRefresh;
    protected final int padding;
    protected final int spacing;

    public AttributionBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(2131689556);
        spacing = padding / 2;
    }

    /** Shows the like, comment and share counts of commentary on the action buttons. */
    protected final void updateCommentary(CommentaryResult.Item commentary) {
        if (commentary == null) {
            return;
        }
        if (likeButton != null) {
            likeButton.setText(ItemDisplayUtil.formatCount(getResources(), commentary.getCountForType("likes", false), 2131427848, 2131427847));
        }
        if (replyButton != null) {
            replyButton.setText(ItemDisplayUtil.formatCount(getResources(), commentary.getCountForType("comments", false), 2131427507, 2131427508));
        }
        if (shareButton != null) {
            shareButton.setText(ItemDisplayUtil.formatCount(getResources(), commentary.getCountForType("shares", false), 2131427961, 2131427962));
        }
    }

    /** Colors the title and the buttons for the inverted state, and marks a liked item. */
    protected void refreshColors() {
        int color = getResources().getColor(inverted ? 2131820874 : 2131820650);
        titleTextView.setTextColor(color);
        for (View actionView : actionViews) {
            ((AttributionButtonWithText) actionView).setTextColor(color);
        }
        if (likeButton != null && primaryItem != null) {
            likeButton.setSelected(primaryItem.isLiked());
        }
    }

    protected final void measureChild(View child) {
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /** Lays out the visible views side by side from x, y; returns the height of the row. */
    protected final int layoutRow(int x, int y, List<View> views) {
        int height = 0;
        for (View view : views) {
            if (view.getVisibility() != GONE) {
                view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
                x += view.getMeasuredWidth() + spacing;
                height = Math.max(height, view.getMeasuredHeight());
            }
        }
        return height;
    }
}
