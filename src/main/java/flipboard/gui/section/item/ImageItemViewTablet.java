/*
 * Shows one feed item as an image filling the whole child area, with the title, site attribution
 * and an Attribution row drawn over its lower part, plus an optional centred video button.
 * onFinishInflate looks up the children and bind loads the item. onMeasure gives the image the
 * full child size, and onLayout stacks the attribution, site attribution and title upward from one
 * margin above the bottom. On narrow widths onMeasure swaps the attribution once for a freshly
 * inflated one, using the section and item stored by bind. It has no action views and always
 * reports that it is not full bleed.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.app.R;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.Attribution;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;

public class ImageItemViewTablet extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionViewHolder {
    /**
     * Used as the left inset and the bottom gap of the attribution. The text is inset by it twice.
     */
    private final int horizontalMargin = getResources().getDimensionPixelSize(2131689558);
    private View bottomGradient;
    FeedItem feedItem;
    FLMediaView mediaView;
    FLStaticTextView titleView;
    FLTextView siteAttributionView;
    Attribution attribution;
    /**
     * Becomes true once the attribution has been swapped in onMeasure, so the swap happens only
     * once for each view.
     */
    private boolean inverted;
    /**
     * Kept from bind so the swapped-in attribution can be bound during onMeasure.
     */
    private Section section;
    ImageButton videoButton;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        this.mediaView = (FLMediaView) findViewById(R.id.image);
        this.mediaView.setOnClickListener(this);
        this.mediaView.setOnLongClickListener(this);
        this.titleView = (FLStaticTextView) findViewById(R.id.title);
        this.siteAttributionView = (FLTextView) findViewById(R.id.site_attribution);
        this.attribution = (Attribution) findViewById(R.id.attribution);
        this.bottomGradient = findViewById(R.id.bottomGradient);
    }

    @Override public final void bind(Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        setTag(feedItem);

        // The same reuse handling as in bind below: an old video button is removed before a new
        // one may be added.
        if (videoButton != null) {
            removeView(videoButton);
            videoButton = null;
        }
        if (feedItem.isVideo()) {
            videoButton = new ImageButton(this.getContext());
            videoButton.setBackgroundDrawable(null);
            videoButton.setImageResource(2130837639);
            // The video button calls performClick directly rather than going through this view's
            // onClick.
            videoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    performClick();
                }
            });
            addView(videoButton);
        }

        Image image = feedItem.getImage();
        if (image != null && image.hasValidUrl()) {
            Load.newLoader(getContext()).placeholder(2131820655).load(image).intoMediaView(this.mediaView);
        } else {
            this.mediaView.setImageResource(2131820655);
        }

        String titleText = feedItem.getStrippedTitle();
        // The title is shown here unless there is neither a title nor display text.
        this.titleView.setVisibility(View.VISIBLE);
        if (!(titleText == null)) {
            this.titleView.setText(titleText);
        } else if (ItemDisplayUtil.getDisplayText(feedItem) != null) {
            this.titleView.setText(ItemDisplayUtil.getDisplayText(feedItem));
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        String sourceName = ItemDisplayUtil.getSiteAttribution(feedItem);
        if (sourceName != null) {
            this.siteAttributionView.setVisibility(View.VISIBLE);
            this.siteAttributionView.setText(sourceName);
            this.siteAttributionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the bound item's sourceURL with ACTION_VIEW in the view's context.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(feedItem.sourceURL));
                    ImageItemViewTablet.this.getContext().startActivity(intent);
                }
            });
        } else {
            this.siteAttributionView.setVisibility(View.GONE);
        }
        this.attribution.bind(section, feedItem);
    }

    @Override
    public FeedItem getItem() {
        return this.feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void setOnActionClickListener(int actionIndex, OnClickListener listener) {
    }

    @Override
    public final View getActionView(int actionIndex) {
        return null;
    }

    @Override
    public final boolean isActionDisabled(int actionIndex) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, 840 px at density 3 is 280 dp, which triggers the swap below, while 900 px
        // gives 300 and does not.
        float smallestWidthDpi = ((float) width) / getResources().getDisplayMetrics().density;
        // On narrow items the attribution is swapped once for a freshly inflated one
        if (((int) smallestWidthDpi) < 300 && !this.inverted) {
            removeView((View) this.attribution);
            // The new attribution gets the same id, so id lookups still find it. It is bound from
            // the stored section and item, which requires bind to have run first.
            this.attribution = (Attribution) inflate(this.getContext(), 2130903091, null);
            this.attribution.setId(R.id.attribution);
            this.attribution.bind(this.section, this.feedItem);
            this.addView((View) this.attribution);
            this.inverted = true;
        }
        int childWidth = (width - getPaddingLeft()) - getPaddingRight();
        int childHeight = (height - getPaddingTop()) - getPaddingBottom();
        int textWidth = childWidth - (this.horizontalMargin * 2);
        int textHeight = childHeight - (getPaddingBottom() * 2);
        // Always inverted, because the attribution is drawn over the image.
        this.attribution.setInverted(true);
        // The image fills the child area exactly, whatever its own aspect ratio.
        this.mediaView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        // The attribution is inset by one margin on each side. Its height is at most the child
        // height minus two margins.
        this.attribution.measure(MeasureSpec.makeMeasureSpec(childWidth - (this.horizontalMargin * 2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight - (this.horizontalMargin * 2), MeasureSpec.AT_MOST));
        if (this.siteAttributionView.getVisibility() == View.VISIBLE) {
            this.siteAttributionView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            // The title gets the height the site attribution leaves.
            textHeight -= this.siteAttributionView.getMeasuredHeight();
        }
        if (this.titleView.getVisibility() == View.VISIBLE) {
            this.titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            // The gradient is 1.5 times the attribution, site attribution and title heights added
            // together, for example 100 + 50 + 150 = 300 gives 450. It is measured only when the
            // title is shown.
            this.bottomGradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((double) ((this.attribution.getMeasuredHeight() + this.siteAttributionView.getMeasuredHeight()) + this.titleView.getMeasuredHeight())) * 1.5d), MeasureSpec.EXACTLY));
        }
        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentLeft = getPaddingLeft();
        int currentTop = getPaddingTop();
        // The bottom edge less the bottom padding, used as a running bottom while the rows are
        // stacked upward.
        int childHeight = ((b - t) - getPaddingBottom());
        this.mediaView.layout(currentLeft, currentTop, this.mediaView.getMeasuredWidth() + currentLeft, this.mediaView.getMeasuredHeight() + currentTop);
        currentLeft += this.horizontalMargin;
        // The attribution ends one margin above the bottom and the text sits two margins in. For
        // example, with b - t of 1600, no padding and a margin of 48, the attribution ends at
        // 1552, and with its height of 100 the text stacks upward from 1452 at a left of 96.
        childHeight -= this.horizontalMargin;
        this.attribution.layout(currentLeft, childHeight - this.attribution.getMeasuredHeight(), this.attribution.getMeasuredWidth() + currentLeft, childHeight);
        currentLeft += this.horizontalMargin;
        childHeight -= this.attribution.getMeasuredHeight();
        if (this.siteAttributionView.getVisibility() == View.VISIBLE) {
            this.siteAttributionView.layout(currentLeft, childHeight - this.siteAttributionView.getMeasuredHeight(), this.siteAttributionView.getMeasuredWidth() + currentLeft, childHeight);
            childHeight -= this.siteAttributionView.getMeasuredHeight();
        }
        if (this.titleView.getVisibility() == View.VISIBLE) {
            this.titleView.layout(currentLeft, childHeight - this.titleView.getMeasuredHeight(), this.titleView.getMeasuredWidth() + currentLeft, childHeight);
        }
        if (bottomGradient.getVisibility() == View.VISIBLE) {
            // The gradient ends at the image's bottom edge.
            bottomGradient.layout(0, this.mediaView.getBottom() - bottomGradient.getMeasuredHeight(), bottomGradient.getMeasuredWidth(), this.mediaView.getBottom());
        }
        if (videoButton != null) {
            // Centred on the image's width measured from x = 0 and on the image's vertical centre.
            int left = (this.mediaView.getMeasuredWidth() / 2) - (videoButton.getMeasuredWidth() / 2);
            int top = (this.mediaView.getTop() + (this.mediaView.getMeasuredHeight() / 2)) - (videoButton.getMeasuredHeight() / 2);
            videoButton.layout(left, top, left + videoButton.getMeasuredWidth(), top + videoButton.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View view) {
        // Forwards taps on the image to listeners set on this view.
        this.performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return this.performLongClick();
    }
}
