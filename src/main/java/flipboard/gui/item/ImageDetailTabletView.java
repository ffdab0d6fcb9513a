/*
 * Displays one feed item on tablets as an image with a title, a subtitle, an optional video button
 * and the social bar. The child views are looked up in onFinishInflate, so setItem must run only
 * after inflation.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLTextIntf;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.util.Load;

public class ImageDetailTabletView extends FLRelativeLayout implements DetailView {
    private FLMediaView image;
    private FLTextIntf titleView;
    private FLTextIntf subtitleView;
    private ImageButton videoButton;

    private FeedItem item;
    String title;

    public ImageDetailTabletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the item's image into the media view, fills the title and subtitle, and tags both the
     * image and the video button with the item. The video button is made visible only for video
     * items; the shown code never hides it again.
     */
    public void setItem(FeedItem item) {
        this.item = item;

        title = (item == null || item.title == null) ? null : item.title;

        Load.newLoader(image.getContext()).load(item.getImage()).intoMediaView(image);
        titleView.setText(title);
        image.setTag(item);
        subtitleView.setText(ItemDisplayUtil.getItemSubtitle(item));

        if (item.isVideo()) {
            videoButton.setVisibility(VISIBLE);
            videoButton.setTag(item);
        }
        DetailActivity.setupSocialBar(this, item, (DetailActivity)getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = (FLMediaView) findViewById(R.id.image);
        // FIT_CENTER scales the whole image to fit inside the view while keeping its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLTextIntf) findViewById(R.id.title);
        subtitleView = (FLTextIntf) findViewById(2131886584);
        videoButton = (ImageButton) findViewById(2131886585);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
