package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.Load;

/**
 * A post on a tablet page: its image, title, excerpt and where it comes from. A full-bleed post
 * gives the image all the room its text leaves.
 */
public class PostItemTablet extends LinearLayout implements SectionViewHolder {
    FeedItem item;
    TextView titleView;
    TextView excerptView;
    TextView attributionView;
    FLMediaView imageView;
    private boolean fullBleed;

    public PostItemTablet(Context context) {
        super(context);
        inflate(context, R.layout.post_item_tablet, this);
        setOrientation(VERTICAL);
        onFinishInflate();
    }

    public PostItemTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.item_title);
        excerptView = (TextView) findViewById(R.id.item_text);
        attributionView = (TextView) findViewById(R.id.item_attribution);
        imageView = (FLMediaView) findViewById(R.id.item_image);
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        setText(titleView, item.getStrippedTitle());
        setText(excerptView, item.getStrippedExcerptText());
        setText(attributionView, ItemDisplayUtil.getItemSubtitle(item));
        if (item.getImage() != null && item.getImage().hasValidUrl()) {
            imageView.setVisibility(VISIBLE);
            ((LayoutParams) imageView.getLayoutParams()).weight = fullBleed ? 1 : 0;
            Load.newLoader(getContext()).load(item.getImage()).intoMediaView(imageView);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isFullBleed() {
        return fullBleed;
    }
}
