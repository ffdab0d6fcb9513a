/*
 * Shows one zoomable image with an optional title on a black background, taken either from a feed
 * item's largest URL or from a bare image URL. Both constructors fill imageUrl, title and item
 * before calling setUpViews, which reads them. setUpViews inflates the layout, binds the view
 * fields, fills them, starts the image load and attaches the social bar.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.util.Load;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

 public class ImageDetailView extends FrameLayout {
    private final FeedItem item;

    ImageViewTouch imageView;

    FLTextView titleView;

    String imageUrl;
    String title;

    public ImageDetailView(Context context, FeedItem item) {
        super(context);
        this.item = item;
        this.imageUrl = item.getLargestUrl();
        this.title = (item.title != null) ? item.title : null;
        setUpViews();
    }

    public ImageDetailView(Context context, String imageUrl) {
        super(context, null);
        this.imageUrl = imageUrl;
        this.title = null;
        this.item = null;
        setUpViews();
    }

    private void setUpViews() {
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(getContext()).inflate(2130903192, this, true);
        // Binding has to follow inflation because it looks up the image and title views among the
        // children just added; before this both fields are null.
        ButterKnife.bind(this);
        titleView.setText(title);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Load.newLoader(getContext()).load(this.imageUrl).into(imageView);
        // The context must be a DetailActivity or this cast throws; with the URL-only constructor,
        // item is null here.
        DetailActivity.setupSocialBar(this, item, (DetailActivity) getContext());
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener onSingleTapListener) {
        imageView.setSingleTapListener(onSingleTapListener);
    }
}
