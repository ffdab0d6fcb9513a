/*
 * Shows a video item's image, title and subtitle and sets up the detail screen's social bar for
 * it. onFinishInflate() looks up the child views once, so setItem() can only run after inflation.
 * The item is kept and returned through getItem() as part of the DetailView contract.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLTextIntf;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.util.Load;

public class VideoDetailView extends FLRelativeLayout implements DetailView {

    private FLMediaView imageView;
    private FLTextIntf titleView;
    private FLTextIntf subtitleView;
    private View overlayView;

    String title;
    private FeedItem item;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        this.item = item;

        // The title is null whenever the item or its title is null.
        title = item != null && item.title != null ? item.title : null;
        Load.newLoader(getContext())
            .load(item.getImage())
            .intoMediaView(imageView);

        titleView.setText(title);
        // Both the image and the overlay carry the item as their tag, so handlers on either view
        // can read which item was tapped.
        imageView.setTag(item);
        overlayView.setTag(item);
        subtitleView.setText(ItemDisplayUtil.getItemSubtitle(item));
        // The view's context must be a DetailActivity for this cast.
        DetailActivity.setupSocialBar(this, item, (DetailActivity) getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (FLMediaView) findViewById(R.id.image);
        // The image always scales to fit inside the view, so the whole video frame stays visible.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLTextIntf) findViewById(R.id.title);
        subtitleView = (FLTextIntf) findViewById(2131886584);
        overlayView = findViewById(2131886585);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
