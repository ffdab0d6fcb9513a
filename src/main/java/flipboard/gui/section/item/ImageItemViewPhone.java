/*
 * Shows one feed item as an image with title, site attribution, service, small and social
 * attribution rows, an action bar, a topic tag and an optional video button, and measures and
 * places every child itself. onFinishInflate looks up some children and then lets ButterKnife fill
 * the rest. bind must run before the first measure, because onMeasure reads feedItem. onMeasure
 * picks the compact or full attribution by width in dp and decides whether the image dominates,
 * filling the item with text over gradients. onLayout then stacks the rows up from the bottom and
 * places the title, tag, image, gradients and video button relative to them.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import flipboard.app.R;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionServiceInfo;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.AttributionSocial;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

public class ImageItemViewPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener,
        SectionViewHolder {
    /**
     * Read from a dimension resource while the object is constructed. It is the left inset of the
     * title, site attribution and tag, and it is taken off both sides when text width is worked
     * out.
     */
    private final int horizontalMargin = getResources().getDimensionPixelSize(2131689558);
    View topGradient;
    View bottomGradient;
    FeedItem feedItem;
    FLMediaView mediaView;
    FLStaticTextView titleView;
    FLTextView siteAttributionView;
    AttributionServiceInfo serviceAttribution;
    ItemActionBar itemActionBar;
    AttributionSocial attributionSocial;
    TopicTagView topicTagView;
    private AttributionSmall smallAttribution;
    /**
     * Set from outside. Together with imageDominant it decides the inverted styling of every
     * attribution row.
     */
    private boolean inverted;
    /**
     * Forces imageDominant in onMeasure. It also pushes the service attribution and the top
     * gradient down by an extra dimension.
     */
    private boolean fullBleed;
    private int verticalSpacing;
    /**
     * Worked out on each onMeasure and read by onLayout and isFullBleed. It is true when the image
     * fills the whole child area.
     */
    private boolean imageDominant;
    /**
     * Set in bind. onMeasure uses it to hide the title when the title repeats the item's text and
     * the service attribution is shown.
     */
    private boolean titleSameAsText;
    /**
     * Created in bind only for video items, and removed again on the next bind.
     */
    ImageButton videoButton;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        mediaView = (FLMediaView) findViewById(R.id.image);
        // Taps and long presses on the image are forwarded to this view through onClick and
        // onLongClick.
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        serviceAttribution = (AttributionServiceInfo) findViewById(R.id.attribution);
        smallAttribution = (AttributionSmall) findViewById(R.id.attribution_small);

        verticalSpacing = getResources().getDimensionPixelSize(2131689556);
        // Runs after the findViewById lookups. It fills the six fields handled by the binder,
        // among them siteAttributionView, which is not looked up above.
        ButterKnife.bind(this);
    }

    @Override public final void bind(Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        setTag(feedItem);

        // Views are reused for other items. Removing the previous button keeps video buttons from
        // piling up when a video item is followed by another item.
        if (videoButton != null) {
            removeView(videoButton);
            videoButton = null;
        }
        if (feedItem.isVideo()) {
            videoButton = new ImageButton(this.getContext());
            videoButton.setBackgroundDrawable(null);
            videoButton.setImageResource(2130837639);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        Image image = feedItem.getImage();
        // With no image, or an image without a valid URL, the placeholder resource is shown
        // directly.
        if (image != null && image.hasValidUrl()) {
            Load.newLoader(getContext()).placeholder(2131820655).load(image).intoMediaView(this.mediaView);
        } else {
            this.mediaView.setImageResource(2131820655);
        }
        String plainText = feedItem.getPrimaryItem().getPlainText();
        String title = feedItem.getStrippedTitle();
        // True only when the plain text is non-null and equal to the stripped title. For example,
        // both "Sunset" gives true, while a null plain text gives false.
        this.titleSameAsText = !(plainText == null || !plainText.equals(title));
        // Reset to VISIBLE first, because a reused view may still be GONE from an earlier item or
        // from onMeasure.
        this.titleView.setVisibility(View.VISIBLE);
        if (title != null) {
            this.titleView.setText(title);
        } else if (ItemDisplayUtil.getDisplayText(feedItem) != null) {
            this.titleView.setText(ItemDisplayUtil.getDisplayText(feedItem));
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        String sourceName = ItemDisplayUtil.getSiteAttribution(feedItem);
        if (sourceName != null) {
            this.siteAttributionView.setVisibility(View.VISIBLE);
            this.siteAttributionView.setText(sourceName);
            // The listener captures the bound item and opens its sourceURL with ACTION_VIEW in the
            // view's context.
            this.siteAttributionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(feedItem.sourceURL));
                    ImageItemViewPhone.this.getContext().startActivity(intent);
                }
            });
        } else {
            this.siteAttributionView.setVisibility(View.GONE);
        }
        this.serviceAttribution.bind(section, feedItem);
        // The caret is only ever switched on here. bind never switches it off.
        if (!feedItem.hideCaretIcon) {
            this.serviceAttribution.setCaretEnabled(true);
        }
        this.smallAttribution.bind(section, feedItem);
        this.itemActionBar.bind(section, feedItem);
        // The social row is bound and shown only when hasDoubleChinAttribution returns true.
        if (feedItem.hasDoubleChinAttribution()) {
            this.attributionSocial.bind(section, feedItem);
            this.attributionSocial.setVisibility(View.VISIBLE);
        } else {
            this.attributionSocial.setVisibility(View.GONE);
        }
        FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
        // The tag is hidden when there is no topic link, or when the link's title is null or
        // empty.
        if (topicSectionLink == null || TextUtils.isEmpty(topicSectionLink.title)) {
            this.topicTagView.setVisibility(View.GONE);
        } else {
            this.topicTagView.bind(section, feedItem, topicSectionLink);
            this.topicTagView.setVisibility(View.VISIBLE);
        }
        this.topicTagView.setSelected(true);
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void setOnActionClickListener(int actionIndex, OnClickListener listener) {
        View actionView;
        View v;
        switch (actionIndex) {
            case 0:
                actionView = this.smallAttribution.getViewAt(actionIndex);
                if (actionView != null) {
                    actionView.setOnClickListener(listener);
                }
                v = this.itemActionBar.getFlipButtonIfVisible(actionIndex);
                if (v != null) {
                    v.setOnClickListener(listener);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final View getActionView(int actionIndex) {
        switch (actionIndex) {
            case 0:
                // The small attribution's view is returned when it is shown; otherwise the flip
                // button is returned, which may be null.
                if (this.smallAttribution.getVisibility() == VISIBLE) {
                    return this.smallAttribution.getViewAt(actionIndex);
                }
                return this.itemActionBar.getFlipButtonIfVisible(actionIndex);
            default:
                return null;
        }
    }

    @Override
    public final boolean isActionDisabled(int actionIndex) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return this.imageDominant;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    /**
     * Compares the image's aspect ratio with screen width times horizontalPadding over screen
     * height times verticalPadding. Density divides both sides, so it cancels. For example, a
     * 1080x1920 screen with both factors 1 gives 0.5625: an image ratio of 0.8 differs by 0.2375
     * and matches, while 1.0 differs by 0.4375 and does not.
     */
    public static boolean matchesScreenAspect(FeedItem item, float horizontalPadding, float verticalPadding) {
        boolean matches = false;
        Image image = item.getImage();
        if (image != null) {
            float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
            if (Math.abs(image.aspectRatio() - ((AndroidUtil.getScreenWidth() * horizontalPadding) / density) / ((AndroidUtil.getScreenHeight() * verticalPadding) / density)) < 0.4f) {
                matches = true;
            }
        }
        return matches;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width in dp. For example, 720 px at density 3 is 240, which is under 300, so the compact
        // layout is chosen below.
        int densityDpi200DimensionInts = (int) (((float) width) / getResources().getDisplayMetrics().density);
        // Narrow items show the compact attribution instead of the full one plus action bar
        if (densityDpi200DimensionInts < 300) {
            this.serviceAttribution.setVisibility(GONE);
            this.itemActionBar.setVisibility(GONE);
            this.smallAttribution.setVisibility(VISIBLE);
        } else {
            this.serviceAttribution.setVisibility(VISIBLE);
            this.itemActionBar.setVisibility(VISIBLE);
            this.smallAttribution.setVisibility(GONE);
        }
        // A config setting can hide the service attribution whatever the width.
        if (FlipboardManager.sharedInstance.getConfigSettings().HideServiceAttribution) {
            this.serviceAttribution.setVisibility(GONE);
        }
        if (this.titleSameAsText && this.serviceAttribution.getVisibility() == VISIBLE) {
            // Only bind makes the title visible again after this.
            this.titleView.setVisibility(GONE);
        }
        // Child sizes exclude padding. Text width also loses the margin on both sides: for
        // example, width 1080 with no padding and a margin of 48 gives 984. Text height loses the
        // bottom padding twice more.
        int childWidth = (width - getPaddingLeft()) - getPaddingRight();
        int childHeight = (height - getPaddingTop()) - getPaddingBottom();
        int surfaceWidth = childWidth - (this.horizontalMargin * 2);
        int surfaceHeight = childHeight - (getPaddingBottom() * 2);
        if (this.serviceAttribution.getVisibility() != GONE) {
            // Attribution rows take the full width exactly and at most the view's height.
            this.serviceAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (this.smallAttribution.getVisibility() != GONE) {
            this.smallAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (this.itemActionBar.getVisibility() != GONE) {
            this.itemActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (this.attributionSocial.getVisibility() != GONE) {
            this.attributionSocial.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        boolean matchesScreenAspect = false;
        float itemSpace = ((float) width) / ((float) height);
        // Needs a bound item; if bind has not run yet, this call throws NullPointerException.
        Image feedImage = this.feedItem.getImage();
        if (feedImage != null) {
            int dimen = feedImage.getOriginal_width();
            int originalHeight = feedImage.getOriginal_height();
            float ratio = (float) dimen;
            // The test is signed, so any image whose ratio is below the item's ratio plus 0.4
            // passes. For an item of 1080x1920 (0.5625), an image of 900x1600 passes, but one of
            // 1600x900 (1.778) does not.
            if (ratio / ((float) originalHeight) - itemSpace < 0.4f) {
                matchesScreenAspect = true;
            }
            // fullBleed makes the image dominant whatever the aspect test gave.
            if (this.fullBleed || matchesScreenAspect) {
                matchesScreenAspect = true;
            } else {
                matchesScreenAspect = false;
            }
            this.imageDominant = matchesScreenAspect;
        } else {
            this.imageDominant = false;
        }
        ImageItemViewPhone imageItemViewPhone = this;
        // Every attribution row takes the inverted style when the image dominates or the inverted
        // flag is set.
        imageItemViewPhone.serviceAttribution.setInverted(this.imageDominant || this.inverted);
        imageItemViewPhone = this;
        imageItemViewPhone.smallAttribution.setInverted(this.imageDominant || this.inverted);
        imageItemViewPhone = this;
        imageItemViewPhone.itemActionBar.setInverted(this.imageDominant || this.inverted);
        imageItemViewPhone = this;
        imageItemViewPhone.attributionSocial.setInverted(this.imageDominant || this.inverted);
        int textHeightSum = 0;
        if (this.imageDominant) {
            // Image fills the item; text is drawn on top of gradients
            this.mediaView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            this.bottomGradient.setVisibility(VISIBLE);
            if (this.smallAttribution.getVisibility() != GONE) {
                // Sums the bottom rows that sit over the image so the bottom gradient can cover
                // them. The service attribution sits at the top, so it is left out.
                textHeightSum = 0 + this.smallAttribution.getMeasuredHeight();
            }
            if (this.itemActionBar.getVisibility() != GONE) {
                textHeightSum += this.itemActionBar.getMeasuredHeight();
            }
            if (this.attributionSocial.getVisibility() != GONE) {
                textHeightSum += this.attributionSocial.getMeasuredHeight();
            }
            if (this.serviceAttribution.getVisibility() != GONE) {
                this.topGradient.setVisibility(VISIBLE);
                // The top gradient is 1.5 times the service attribution's height, for example 100
                // gives 150, plus the same extra offset onLayout adds when fullBleed is set.
                int topGradientHeight = (int) (((double) this.serviceAttribution.getMeasuredHeight()) * 1.5d);
                if (this.fullBleed) {
                    topGradientHeight += getResources().getDimensionPixelSize(2131689525);
                }
                this.topGradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(topGradientHeight, MeasureSpec.EXACTLY));
            }
        } else {
            // Without a dominant image, the image may use only the height left after all visible
            // rows. For example, 1600 minus 120 and 90 leaves 1390.
            int attributionHeight = 0;
            if (this.serviceAttribution.getVisibility() != GONE) {
                attributionHeight = 0 + this.serviceAttribution.getMeasuredHeight();
            }
            if (this.smallAttribution.getVisibility() != GONE) {
                attributionHeight += this.smallAttribution.getMeasuredHeight();
            }
            if (this.itemActionBar.getVisibility() != GONE) {
                attributionHeight += this.itemActionBar.getMeasuredHeight();
            }
            if (this.attributionSocial.getVisibility() != GONE) {
                attributionHeight += this.attributionSocial.getMeasuredHeight();
            }
            this.mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeight - attributionHeight, MeasureSpec.AT_MOST));
            surfaceHeight -= this.serviceAttribution.getMeasuredHeight();
        }
        if (this.topicTagView.getVisibility() == VISIBLE) {
            // The tag takes its natural height.
            this.topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // Subtracts the tag's height less verticalSpacing. For example, a tag of 60 with
            // spacing 16 lowers the text height by 44.
            surfaceHeight -= this.topicTagView.getMeasuredHeight() - this.verticalSpacing;
        }
        if (this.siteAttributionView.getVisibility() == VISIBLE) {
            // Measured before the title, so the title only gets the height the site attribution
            // leaves.
            this.siteAttributionView.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.AT_MOST));
            surfaceHeight -= this.siteAttributionView.getMeasuredHeight();
            textHeightSum += this.siteAttributionView.getMeasuredHeight();
        }
        if (this.titleView.getVisibility() == VISIBLE) {
            this.titleView.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.AT_MOST));
            textHeightSum += this.titleView.getMeasuredHeight();
        }
        if (this.bottomGradient.getVisibility() != GONE) {
            // The gradient is 1.5 times the summed text height, for example 200 gives 300. When
            // the image is not dominant, only the site attribution and title are counted.
            this.bottomGradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((double) textHeightSum) * 1.5d), MeasureSpec.EXACTLY));
        }
        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
        }
        // The view always takes the full size the specs give, in both modes.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content bottom, minus padding. The bottom rows are stacked upward from here, and height
        // shrinks as each one is placed.
        int height = ((b - t) - getPaddingTop()) - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int attributionTop = paddingTop;
        if (this.fullBleed) {
            attributionTop += getResources().getDimensionPixelSize(2131689525);
        }
        // The bottom of the service attribution is worked out from its measured height even when
        // it is GONE.
        int currentTop = attributionTop + this.serviceAttribution.getMeasuredHeight();
        if (this.serviceAttribution.getVisibility() != GONE) {
            this.serviceAttribution.layout(0, attributionTop, this.serviceAttribution.getMeasuredWidth(), currentTop);
        }
        // From the bottom up, the small attribution comes first, then the action bar, then the
        // social row. For example, from 1800 a small attribution of 100 takes 1700 to 1800, and an
        // action bar of 120 then takes 1580 to 1700.
        if (this.smallAttribution.getVisibility() != GONE) {
            height -= this.smallAttribution.getMeasuredHeight();
            this.smallAttribution.layout(0, height, this.smallAttribution.getMeasuredWidth(), this.smallAttribution.getMeasuredHeight() + height);
        }
        if (this.itemActionBar.getVisibility() != GONE) {
            height -= this.itemActionBar.getMeasuredHeight();
            this.itemActionBar.layout(0, height, this.itemActionBar.getMeasuredWidth(), this.itemActionBar.getMeasuredHeight() + height);
        }
        if (this.attributionSocial.getVisibility() != GONE) {
            height -= this.attributionSocial.getMeasuredHeight();
            this.attributionSocial.layout(0, height, this.attributionSocial.getMeasuredWidth(), this.attributionSocial.getMeasuredHeight() + height);
        }
        if (this.siteAttributionView.getVisibility() != GONE) {
            // Only reserves the site attribution's space here. It is laid out below, with its top
            // at this height.
            height -= this.siteAttributionView.getMeasuredHeight();
        }
        // titleTop is the title's lower edge and titleBottom its upper edge. For example, height
        // 1500 with spacing 16 gives 1484, and a title of 200 then spans 1284 to 1484.
        int titleTop = height - this.verticalSpacing;
        int titleBottom = titleTop - this.titleView.getMeasuredHeight();
        if (this.imageDominant) {
            this.mediaView.layout(paddingLeft, paddingTop, paddingLeft + this.mediaView.getMeasuredWidth(), paddingTop + this.mediaView.getMeasuredHeight());
            this.topGradient.layout(paddingLeft, paddingTop, paddingLeft + this.topGradient.getMeasuredWidth(), paddingTop + this.topGradient.getMeasuredHeight());
            if (this.topicTagView.getVisibility() != GONE) {
                // The tag sits one spacing above the title's upper edge.
                this.topicTagView.layout(this.horizontalMargin, (titleBottom - this.verticalSpacing) - this.topicTagView.getMeasuredHeight(), this.horizontalMargin + this.topicTagView.getMeasuredWidth(), titleBottom - this.verticalSpacing);
            }
        } else {
            // Center the image between the top attribution and the text below it
            int mediaTop = ((((this.titleView.getVisibility() != GONE ? titleBottom : height) - currentTop) / 2) + currentTop) - (this.mediaView.getMeasuredHeight() / 2);
            // Keeps the image from starting above the service attribution. For example, with
            // currentTop 150, titleBottom 1284 and an image of 900, the top is 567 + 150 - 450 =
            // 267.
            mediaTop = Math.max(mediaTop, currentTop);
            this.mediaView.layout(paddingLeft, mediaTop, paddingLeft + this.mediaView.getMeasuredWidth(), mediaTop + this.mediaView.getMeasuredHeight());
            if (this.topicTagView.getVisibility() != GONE) {
                // The tag sits inside the image's bottom-left corner, one spacing above the
                // image's bottom.
                int tagBottom = (mediaTop + this.mediaView.getMeasuredHeight()) - this.verticalSpacing;
                this.topicTagView.layout(this.horizontalMargin, tagBottom - this.topicTagView.getMeasuredHeight(), this.horizontalMargin + this.topicTagView.getMeasuredWidth(), tagBottom);
            }
        }
        if (this.siteAttributionView.getVisibility() != GONE) {
            this.siteAttributionView.layout(this.horizontalMargin, height, this.horizontalMargin + this.siteAttributionView.getMeasuredWidth(), this.siteAttributionView.getMeasuredHeight() + height);
            // One color is used when the text's top lies at or above the image's bottom, so it
            // overlaps the image, and another color otherwise.
            this.siteAttributionView.setTextColor(this.mediaView.getBottom() >= this.siteAttributionView.getTop() ? getResources().getColor(2131820874) : getResources().getColor(2131820564));
        }
        if (this.titleView.getVisibility() == VISIBLE) {
            this.titleView.layout(this.horizontalMargin, titleBottom, this.horizontalMargin + this.titleView.getMeasuredWidth(), titleTop);
            this.titleView.setTextColor(this.mediaView.getBottom() >= this.titleView.getTop() ? getResources().getColor(2131820874) : getResources().getColor(2131820564));
        }
        if (this.bottomGradient.getVisibility() == VISIBLE) {
            // The bottom gradient always ends at the image's bottom edge.
            this.bottomGradient.layout(0, this.mediaView.getBottom() - this.bottomGradient.getMeasuredHeight(), this.bottomGradient.getMeasuredWidth(), this.mediaView.getBottom());
        }
        if (this.videoButton != null) {
            // currentTop and titleTop are reused as the button's left and top. The button is
            // centred on the image's width measured from x = 0 and on its vertical centre. For
            // example, an image 1080 wide and a button 120 wide give a left of 480.
            currentTop = (this.mediaView.getMeasuredWidth() / 2) - (this.videoButton.getMeasuredWidth() / 2);
            titleTop = (this.mediaView.getTop() + (this.mediaView.getMeasuredHeight() / 2)) - (this.videoButton.getMeasuredHeight() / 2);
            this.videoButton.layout(currentTop, titleTop, currentTop + this.videoButton.getMeasuredWidth(), titleTop + this.videoButton.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from the image and the video button reach listeners set on this view itself.
        performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        return performLongClick();
    }
}
