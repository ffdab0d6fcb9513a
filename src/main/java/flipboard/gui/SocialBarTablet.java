package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The bar under a detail page on tablets: the item's action toolbar and its comment count, kept
 * current while the item's commentary changes (the bar's "open section" click listener is
 * SocialBarTabletOpenSectionClickListener). DetailActivity.setupSocialBar fills it in.
 */
public class SocialBarTablet extends LinearLayout implements FeedItem.CommentaryChangedObserver, Runnable {
    public FeedItem item;
    public FeedItem primaryItem;
    public FeedItem originalItem;
    public Section section;
    public ConfigService configService;
    public FLToolbar toolbar;
    TextView commentaryCountView;

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Looks up the bar's views in root and shows the item's comment count. */
    public void bindViews(View root) {
        commentaryCountView = (TextView) root.findViewById(R.id.commentary_count);
        run();
    }

    @Override
    public void onCommentaryChanged(FeedItem changedItem, int deltaCommentaryItems) {
        post(this);
    }

    /** Shows the comment count; run on the main thread. */
    @Override
    public void run() {
        if (commentaryCountView != null && originalItem != null) {
            int count = originalItem.commentary != null ? originalItem.commentary.commentCount : 0;
            commentaryCountView.setText(count > 0 ? String.valueOf(count) : "");
        }
    }
}
