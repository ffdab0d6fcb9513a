/*
 * Shows one feed item as a card with title, excerpt, image or image gallery, topic tag,
 * attribution strips and an action bar, arranged in one of five layouts chosen from the space it
 * gets. The constructor inflates the children and binds the fields. bind(Section, FeedItem) fills
 * in content and click handlers, and must run before the first measure because onMeasure reads
 * feedItem. onMeasure decides which bars show, picks a layout through chooseLayout once unless
 * setLayout was called, sizes the title with fitTitleTextSize and measures each child. onLayout
 * places the children from those measurements, and the imageWidth field carries the image width
 * from one measure pass to the next.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionPublisher;
import flipboard.gui.section.AttributionServiceInfo;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.SocialHelper;

import java.util.Collections;
import java.util.List;

public class PostItemPhone extends ViewGroup implements SectionViewHolder, View.OnClickListener, View.OnLongClickListener {

    /**
     * NO_IMAGE hides the image group. IMAGE_RIGHT places the image at the right with the excerpt
     * wrapping around it. IMAGE_RIGHT_FULL_HEIGHT gives the image a right column as tall as the
     * content area beside a narrowed text column. IMAGE_TOP stacks the image above the text.
     * FULL_BLEED sizes the image to the whole card, with the title drawn over a gradient.
     */
    public enum Layout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaViewGroup imageGroup;
    FLStaticTextView imageAttributionView;
    View gradientView;
    View gradientTopHalfView;
    View caretWrapper;
    FLChameleonImageView caretIcon;
    TopicTagView topicTagView;
    ImageView videoIconView;
    /**
     * Set by the binder as pixel sizes: a general spacing unit, the gap around the topic tag, and
     * the extra top offset that mustFullBleed applies to the service info or caret.
     */
    int gutter;
    int topicMargin;
    int bleedInset;
    AttributionServiceInfo serviceInfo;
    ItemActionBar actionBar;
    Section section;
    FeedItem feedItem;
    FlipboardActivity activity;
    private AttributionPublisher publisherView;
    private AttributionSmall smallAttribution;
    /**
     * Once setLayout has run, layoutSet keeps onMeasure from choosing a layout again, so the
     * choice made on the first pass sticks.
     */
    private Layout layout;
    private boolean layoutSet;
    /**
     * canFullBleed lets chooseLayout pick FULL_BLEED when the image is large enough. mustFullBleed
     * forces FULL_BLEED unless the item is a gallery, and it also pushes the service info or caret
     * down by bleedInset.
     */
    private boolean canFullBleed;
    private boolean mustFullBleed;

    /**
     * onMeasure can clear this flag when the height is too small for a gallery, and it then
     * reloads the images as a single image.
     */
    private boolean isGalleryPost = false;
    /**
     * Set true in bind when the item has an image with an attribution; measure and layout then
     * reserve room for the attribution line under the image.
     */
    private boolean hasImageAttribution;

    // Width of the measured image, reused on later measure passes once it is set.
    private int imageWidth = 0;

    public PostItemPhone(Context context) {
        super(context);
        init();
    }

    public PostItemPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostItemPhone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Forwards any child click as a click on the card itself. loadImages registers this object as
     * the image group's click and long-click listener, so image taps reach the card's listeners.
     */
    @Override
    public void onClick(View view) {
        performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        return performLongClick();
    }

    private void init() {
        // Inflates the item layout with this view as the parent, so its children are added
        // directly to the card.
        inflate(getContext(), 2130903300, this);

        // Uses the same dimension id that the binder reads into topicMargin as uniform padding.
        // setClipToPadding(false) lets children placed at x=0 or y=0, such as the full-bleed image
        // and the bars, draw over the padding.
        int padding = getResources().getDimensionPixelSize(2131689556);
        setPadding(padding, padding, padding, padding);
        setClipToPadding(false);
        // In the layout editor the context is not an activity, so activity stays null. At runtime
        // the context must be the app's activity type or the cast throws.
        activity = isInEditMode() ? null : (FlipboardActivity) getContext();

        // publisherView is private and not handled by the binder, so it is looked up by hand.
        publisherView = (AttributionPublisher) findViewById(R.id.attribution_publisher);

        // Must follow inflation so every required id exists. It also fills the three dimension
        // fields used below and during measure.
        ButterKnife.bind(this);

        // These three strips are created separately and appended after the inflated children, so
        // with the default drawing order they draw on top of them.
        serviceInfo = (AttributionServiceInfo) inflate(activity, 2130903090, null);
        addView(serviceInfo);
        smallAttribution = (AttributionSmall) inflate(activity, 2130903091, null);
        addView(smallAttribution);
        actionBar = new ItemActionBar(activity);
        addView(actionBar);
    }

    @Override
    public final View getActionView(int index) {
        // Only index 0 is supported. It returns the action bar's flip button if the bar is not
        // GONE, otherwise the small attribution's view, and otherwise null; any other index
        // returns null.
        View v = null;
        switch (index) {
            case 0:
                if (actionBar.getVisibility() != GONE) {
                    v = actionBar.getFlipButtonIfVisible(index);
                } else if (smallAttribution.getVisibility() != GONE) {
                    v = smallAttribution.getViewAt(index);
                }
                break;
        }
        return v;
    }

    @Override
    public final void setOnActionClickListener(int index, OnClickListener listener) {
        switch (index) {
            case 0:
                // The listener goes on both candidates because onMeasure later shows either the
                // action bar or the small attribution, depending on size.
                View flipButton = actionBar.getFlipButtonIfVisible(index);
                if (flipButton != null) {
                    flipButton.setOnClickListener(listener);
                }
                flipButton = smallAttribution.getViewAt(index);
                if (flipButton != null) {
                    flipButton.setOnClickListener(listener);
                }
                break;
        }
    }

    @Override
    public final boolean isActionDisabled(int index) {
        return false;
    }

    public void setMustFullBleed(boolean mustFullBleed) {
        this.mustFullBleed = mustFullBleed;
    }

    public void setCanFullBleed(boolean canFullBleed) {
        this.canFullBleed = canFullBleed;
    }

    @Override
    public final boolean isFullBleed() {
        // Returns false until a layout has been chosen or set.
        return layout != null && layout == Layout.FULL_BLEED;
    }

    /**
     * Make the view render the content like a gallery post, showing several croppable images of the item.
     */
    public void setIsGalleryPost(boolean isGalleryPost) {
        this.isGalleryPost = isGalleryPost;
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        // Both are stored because onMeasure and the click handlers read them later, not the bind
        // arguments.
        this.feedItem = item;
        this.section = section;

        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            // A missing title or excerpt sets the view to GONE, and later measure and layout code
            // skips GONE views. Note that setLayout sets the excerpt visibility again from the
            // layout.
            titleView.setVisibility(GONE);
        }
        String body = item.getStrippedExcerptText();
        if (body == null) {
            // With no stripped excerpt, the primary item's plain text is used as a fallback.
            body = item.getPrimaryItem().getPlainText();
        }
        if (body != null) {
            String sanitized = body;
            excerptView.setTextWithLanguage(sanitized, item.language);
        } else {
            excerptView.setVisibility(GONE);
        }
        if (item.hasImage()) {
            if (item.imageAttribution != null) {
                hasImageAttribution = true;
                // The attribution is shown uppercased, and hasImageAttribution makes measure
                // reserve space for it.
                imageAttributionView.setText(item.imageAttribution.toUpperCase());
                imageAttributionView.setVisibility(VISIBLE);
            }
            loadImages();
        } else {
            imageGroup.setVisibility(GONE);
        }
        smallAttribution.bind(section, item);
        serviceInfo.bind(section, item);
        // Caret support on the service info is switched on only when the item does not ask to hide
        // it; otherwise it is left as it is.
        if (!item.hideCaretIcon) {
            serviceInfo.setCaretEnabled(true);
        }
        actionBar.bind(section, item);
        // Opens comments for whatever feedItem and section the card holds when the tap happens.
        smallAttribution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.openComments(feedItem, PostItemPhone.this.section, activity, "layout_button");
            }
        });
        publisherView.bind(section, item);
        // Anchors the tuning popover on caretIcon, using the section and item captured at bind
        // time.
        caretWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardUtil.showTuningPopover(section, item, caretIcon, "layout");
            }
        });

        FeedSectionLink topicLink = item.getTopicSectionLink();
        // The tag is shown only for a topic link with a non-empty title. onMeasure may still hide
        // it later for lack of room.
        if (topicLink != null && !TextUtils.isEmpty(topicLink.title)) {
            topicTagView.bind(section, item, topicLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        topicTagView.setSelected(true);

        // For an inline video, a tap on the icon opens the article at once and then the video 500
        // ms later, posted on the icon view.
        final FeedItem inlineVideoItem = item.getInlineH264OrYoutubeVideoItem();
        if (inlineVideoItem != null) {
            videoIconView.setVisibility(VISIBLE);
            videoIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openArticle(activity, item, section, "layout_video_indicator");
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtil.openVideo(activity, item, section, "layout_video_indicator", inlineVideoItem);
                        }
                    }, 500);
                }
            });
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * A caller can seed this width. Once it is non-zero, the IMAGE_RIGHT and
     * IMAGE_RIGHT_FULL_HEIGHT measures reuse it instead of recomputing, so the image keeps its
     * width across passes.
     */
    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Besides storing the layout, this marks layoutSet so onMeasure stops choosing. It toggles the
     * gradient and excerpt and inverts the visible strips for FULL_BLEED.
     */
    public void setLayout(Layout layout) {
        this.layout = layout;
        layoutSet = true;

        gradientView.setVisibility(layout == Layout.FULL_BLEED ? VISIBLE : GONE);
        excerptView.setVisibility(layout == Layout.FULL_BLEED ? GONE : VISIBLE);
        if (smallAttribution.getVisibility() != GONE) {
            smallAttribution.setInverted(layout == Layout.FULL_BLEED);
        }
        if (serviceInfo.getVisibility() != GONE) {
            serviceInfo.setInverted(layout == Layout.FULL_BLEED);
        }
        if (actionBar.getVisibility() != GONE) {
            actionBar.setInverted(layout == Layout.FULL_BLEED);
        }
        if (publisherView.getVisibility() != GONE) {
            publisherView.setInverted(layout == Layout.FULL_BLEED);
        }
        // FULL_BLEED gives the title the same color resource that non-plain layouts use for the
        // caret; every other layout uses a second color.
        titleView.setTextColor(layout == Layout.FULL_BLEED ? getResources().getColor(2131820874) : getResources().getColor(2131820564));

        // For every layout except IMAGE_RIGHT, the excerpt's wrap-around area is cleared. For
        // IMAGE_RIGHT the else branch runs instead and hides the image attribution view.
        if (layout != Layout.IMAGE_RIGHT) {
            excerptView.setBlockedArea(null, 0, 0);
        } else if (layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
            imageAttributionView.setVisibility(GONE);
        }
        imageGroup.setVisibility(layout == Layout.NO_IMAGE ? GONE : VISIBLE);
        // NO_IMAGE and IMAGE_RIGHT use one caret color resource; IMAGE_TOP,
        // IMAGE_RIGHT_FULL_HEIGHT and FULL_BLEED use another.
        caretIcon.setDefaultColorResource(layout == Layout.NO_IMAGE || layout == Layout.IMAGE_RIGHT ? 2131820659 : 2131820874);

        // Visibilities and colors changed, so a new measure and layout are requested.
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These locals hold the item image's original pixel size and hide the field of the same
        // name. The cached width is always reached as this.imageWidth.
        Image image = feedItem.getImage();
        int imageWidth = image != null ? image.getOriginal_width() : 0;
        int imageHeight = image != null ? image.getOriginal_height() : 0;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int availableInnerWidth = width - getPaddingLeft() - getPaddingRight();
        int availableInnerHeight = height - getPaddingTop() - getPaddingBottom();

        float density = activity.getResources().getDisplayMetrics().density;
        float innerWidthDp = availableInnerWidth / density;
        float innerHeightDp = availableInnerHeight / density;
        // 100 dp converted to pixels, for example 200 px at density 2. A gallery reserves this
        // much below its images.
        int minActionItemHeight = (int) (100 * density);

        // decide if we should show the big action bar, small, or none

        boolean largerScreen = (int) (height / density) > 300
                && innerWidthDp > 300;
        // On screens that are not large, a standalone caret replaces the service info bar, except
        // for items whose service equals the literal checked here. For example, a height of 560 px
        // at density 2 is 280 dp, which is not over 300, so the caret path is taken.
        boolean largerCaretView = !largerScreen && !"factiva".equals(feedItem.service);

        if (largerCaretView) {
            serviceInfo.setVisibility(GONE);
            caretWrapper.setVisibility(VISIBLE);
            // Measured unconstrained so its natural size is known later, when the title reserves
            // the top-right corner for it.
            caretWrapper.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else {
            caretWrapper.setVisibility(GONE);
            serviceInfo.setVisibility(VISIBLE);
        }

        // The global config setting hides the service info whatever was decided above.
        if (FlipboardManager.instance.getConfigSettings().HideServiceAttribution) {
            serviceInfo.setVisibility(GONE);
        }

        // The full action bar shows on large screens or when the inner area is over 140 dp tall
        // and over 220 dp wide. Otherwise the small attribution shows only if one of its three
        // parts is visible. For example, 200×150 dp gets the bar, while 200×100 dp falls to the
        // small strip. The bar and the strip are never both VISIBLE.
        if (largerScreen) {
            actionBar.setVisibility(VISIBLE);
            smallAttribution.setVisibility(GONE);
        } else if (innerHeightDp > 140 && innerWidthDp > 220) {
            actionBar.setVisibility(VISIBLE);
            smallAttribution.setVisibility(GONE);
        } else {
            actionBar.setVisibility(GONE);
            boolean smallVisible =
                    smallAttribution.titleTextView.getVisibility() == VISIBLE
                            || smallAttribution.topicTagView.getVisibility() == VISIBLE
                            || smallAttribution.flipButton.getVisibility() == VISIBLE;
            if (smallVisible) {
                smallAttribution.setVisibility(VISIBLE);
            } else {
                smallAttribution.setVisibility(GONE);
            }
        }
        if (smallAttribution.getVisibility() == VISIBLE) {
            // The small attribution has its own topic tag view, and the card's tag is hidden
            // whenever the strip shows.
            topicTagView.setVisibility(GONE);
        }

        // show the publisher only together with the big action bar
        if (actionBar.getVisibility() != GONE
                && !TextUtils.isEmpty(publisherView.getText())) {
            publisherView.setVisibility(VISIBLE);
        } else {
            publisherView.setVisibility(GONE);
        }

        // Starts from the full height, not the inner height, and is reduced by each strip that is
        // measured.
        int remainingHeight = height;

        if (publisherView.getVisibility() != GONE) {
            publisherView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.AT_MOST));
            remainingHeight -= publisherView.getMeasuredHeight() + gutter;
        }
        if (smallAttribution.getVisibility() != GONE) {
            // The bottom strips and the service info get the full card width, because onLayout
            // places them at x=0 and not at the padding.
            smallAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.AT_MOST));
            remainingHeight -= smallAttribution.getMeasuredHeight();
        }
        if (serviceInfo.getVisibility() != GONE) {
            serviceInfo.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.AT_MOST));
            // In IMAGE_TOP, a service info with only caret and date is inverted over the top of
            // the image on a short gradient, so it takes no height. onLayout then starts the image
            // at y=0. On the first pass layout is still null here, so this branch is skipped.
            if (layout == Layout.IMAGE_TOP && serviceInfo.hasOnlyCaretAndDate()) {
                serviceInfo.setInverted(true);
                gradientTopHalfView.setVisibility(VISIBLE);
                gradientTopHalfView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(serviceInfo.getMeasuredHeight() + gutter * 2, MeasureSpec.EXACTLY));
            } else {
                remainingHeight -= serviceInfo.getMeasuredHeight();
            }
        }
        if (actionBar.getVisibility() != GONE) {
            actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.AT_MOST));
            remainingHeight -= actionBar.getMeasuredHeight();
        }
        if (videoIconView.getVisibility() != GONE) {
            videoIconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.UNSPECIFIED));
        }

        if (!layoutSet) {
            // Sometimes the gallery needs to revert back to a non-gallery post if there isn't enough vertical
            // height to show the gallery images comfortably.
            if (isGalleryPost && (remainingHeight - minActionItemHeight < (int) (200 * density))) {
                setIsGalleryPost(false);
                loadImages(); // Now images need to be reloaded
            }

            // Choose the layout
            setLayout(chooseLayout(availableInnerWidth, remainingHeight, feedItem, mustFullBleed, canFullBleed, isGalleryPost));
        }

        if (layout == Layout.NO_IMAGE || layout == Layout.IMAGE_RIGHT) {
            // Text in these layouts starts below the top padding, so that padding is taken out of
            // the budget.
            remainingHeight = Math.max(0, remainingHeight - getPaddingTop());
        }

        // The check uses the original image width, so IMAGE_TOP measures its image here only for
        // an image with a known width. The attribution may take at most half the remaining height,
        // and a gallery leaves minActionItemHeight free below its images.
        if (imageWidth > 0 && layout == Layout.IMAGE_TOP) {
            if (hasImageAttribution) {
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight / 2, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - imageAttributionView.getMeasuredHeight());
            }
            int imageGroupAvailableHeight;
            if (isGalleryPost) {
                imageGroupAvailableHeight = remainingHeight - minActionItemHeight;
            } else {
                imageGroupAvailableHeight = remainingHeight;
            }
            imageGroup.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageGroupAvailableHeight, MeasureSpec.AT_MOST));
            // An attribution wider than the measured image is remeasured to the image width at its
            // current height.
            if (imageAttributionView.getMeasuredWidth() > imageGroup.getMeasuredWidth()) {
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageAttributionView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            remainingHeight = Math.max(0, remainingHeight - imageGroup.getMeasuredHeight());
        }

        // Uses the raw title length, not the stripped title that bind displays.
        int titleLength = feedItem.title != null ? feedItem.title.length() : 0;
        final int baselineSize;

        // Picks a starting title size from four size resources by inner dp size; fitTitleTextSize
        // can only step down from it. For example, 320×300 dp is neither large nor below 200 or
        // 130, and is under 370, so it starts at the third size.
        if (innerWidthDp > 500 && innerHeightDp > 250) {
            baselineSize = 2131689930;
        } else if (innerWidthDp < 200 || innerHeightDp < 130) {
            baselineSize = 2131689933;
        } else if (innerHeightDp < 370) {
            baselineSize = 2131689932;
        } else {
            baselineSize = 2131689931;
        }

        // fitTitleTextSize returns a resource id, so its pixel size is looked up before being
        // applied.
        int originalTitleSize = fitTitleTextSize(baselineSize, availableInnerWidth, titleLength, remainingHeight);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(originalTitleSize));

        if (layout == Layout.FULL_BLEED) {
            // The image is sized exactly to the whole card. The top gradient then covers the
            // service info, plus bleedInset when forced, plus six gutters. For example, a 48 px
            // service info with gutter 8 gives 48+48=96 px.
            imageGroup.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            int gradientHeight = 0;
            if (serviceInfo.getVisibility() != GONE) {
                gradientHeight += serviceInfo.getMeasuredHeight();
                if (mustFullBleed) {
                    gradientHeight += bleedInset;
                }
            }
            if (gradientHeight > 0) {
                gradientHeight += 6 * gutter;
                gradientTopHalfView.setVisibility(VISIBLE);
                gradientTopHalfView.measure(MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
            } else {
                gradientTopHalfView.setVisibility(GONE);
            }

            if (titleView.getVisibility() == VISIBLE) {
                titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
                // When a standalone caret shows and too little height is left below the title, the
                // title is remeasured narrower by the caret's width at the same height so it stays
                // clear of the caret.
                if (largerCaretView && remainingHeight < caretWrapper.getMeasuredHeight()) {
                    titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth - caretWrapper.getMeasuredWidth(), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            if (topicTagView.getVisibility() == VISIBLE) {
                // The tag takes its natural height.
                topicTagView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.UNSPECIFIED));
                // The tag is dropped if it plus topicMargin does not fit. Otherwise it takes the
                // same caret-avoiding remeasure, and the title is remeasured at its current
                // height.
                if (remainingHeight < topicTagView.getMeasuredHeight() + topicMargin) {
                    topicTagView.setVisibility(GONE);
                } else {
                    remainingHeight = Math.max(0, remainingHeight - topicTagView.getMeasuredHeight());
                    if (largerCaretView && remainingHeight < caretWrapper.getMeasuredHeight()) {
                        topicTagView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth - caretWrapper.getMeasuredWidth(), MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(topicTagView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                        if (titleView.getVisibility() == VISIBLE) {
                            titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                        }
                    }
                }
            }
            // The bottom gradient spans the title, six gutters, the tag with its margin, and
            // whichever strips show. onLayout ends it at the image bottom so the text over the
            // image sits on it.
            int gradientPadding = titleView.getMeasuredHeight() + 6 * gutter + topicTagView.getMeasuredHeight() + topicMargin;
            if (smallAttribution.getVisibility() != GONE) {
                gradientPadding += smallAttribution.getMeasuredHeight();
            }
            if (actionBar.getVisibility() != GONE) {
                gradientPadding += actionBar.getMeasuredHeight();
            }
            if (publisherView.getVisibility() != GONE) {
                gradientPadding += publisherView.getMeasuredHeight();
            }

            gradientView.measure(MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gradientPadding, MeasureSpec.EXACTLY));
        } else {
            // IMAGE_RIGHT_FULL_HEIGHT skips this branch because it measures its title and tag
            // later, against a narrowed column.
            if (titleView.getVisibility() == VISIBLE && layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // Leave room in the top right corner for the caret icon.
                if (largerCaretView && (layout == Layout.NO_IMAGE || layout == Layout.IMAGE_RIGHT)) {
                    // With a standalone caret in NO_IMAGE or IMAGE_RIGHT, the title's top-right
                    // area is blocked from the inner width minus the caret width and a gutter, for
                    // the caret's height. The title then uses the exact inner width so that area
                    // lines up with the right edge.
                    titleView.setBlockedArea(FLStaticTextView.BlockType.TOP_RIGHT, availableInnerWidth - caretIcon.getMeasuredWidth() - gutter, caretIcon.getMeasuredHeight());
                    titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                } else {
                    titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                }
                remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
            }
            if (topicTagView.getVisibility() == VISIBLE && layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                topicTagView.measure(
                        MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.UNSPECIFIED)
                );
				// The tag is dropped if it and its margin do not fit. Otherwise a caret-wrapped
				// title is remeasured at its measured height, and the tag and margin come out of
				// the budget.
				if (remainingHeight < topicTagView.getMeasuredHeight() + topicMargin) {
					topicTagView.setVisibility(GONE);
				} else {
                    if (titleView.getVisibility() == VISIBLE
                            && largerCaretView && (layout == Layout.NO_IMAGE || layout == Layout.IMAGE_RIGHT)) {
                        titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                    }
                    remainingHeight -= topicTagView.getMeasuredHeight() + topicMargin;
                }
            }
        }
        remainingHeight = Math.max(0, remainingHeight - gutter);
        if (layout == Layout.IMAGE_RIGHT) {
            // The image starts at half the inner width, with its height following the aspect
            // ratio. For example, an inner width of 600 px and an 800×600 image give 300×225. With
            // only 180 px left, the width becomes 180×800/600=240. chooseLayout returns
            // IMAGE_RIGHT only when both original sizes are non-zero.
            int widthFit = availableInnerWidth / 2;
            int heightFit = widthFit * imageHeight / imageWidth;
            remainingHeight = Math.max(0, remainingHeight - gutter);

            if (heightFit > remainingHeight) {
                widthFit = remainingHeight * imageWidth / imageHeight;
                // A cached or seeded width overrides the computed width so the image keeps its
                // size over later passes.
                if (this.imageWidth != 0) {
                    widthFit = this.imageWidth;
                }

                // At 100 px or narrower the image is measured 0×0, so its blocked area on the
                // excerpt covers only the gutter strip and the text gets nearly the full width.
                if (widthFit > 100) {
                    int totalImageHeight = 0;
                    if (hasImageAttribution) {
                        imageAttributionView.measure(MeasureSpec.makeMeasureSpec(widthFit, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                        totalImageHeight += imageAttributionView.getMeasuredHeight();
                    }
                    imageGroup.measure(MeasureSpec.makeMeasureSpec(widthFit, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(remainingHeight - totalImageHeight, MeasureSpec.EXACTLY));
                    this.imageWidth = imageGroup.getMeasuredWidth();
                } else {
                    // Pack as much text as possible and discard the image
                    this.imageGroup.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));

                }

            } else {
                // The image fits at its aspect height. The width is AT_MOST widthFit, or EXACTLY
                // the cached width once known, and the height is exactly heightFit less the
                // attribution.
                int widthSpec = widthFit;
                int widthSpecMode = MeasureSpec.AT_MOST;

                if (this.imageWidth != 0) {
                    widthSpec = this.imageWidth;
                    widthSpecMode = MeasureSpec.EXACTLY;
                }

                if (hasImageAttribution) {
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(heightFit, MeasureSpec.AT_MOST));
                }
                imageGroup.measure(MeasureSpec.makeMeasureSpec(widthSpec, widthSpecMode),
                        MeasureSpec.makeMeasureSpec(hasImageAttribution ?
                                heightFit - imageAttributionView.getMeasuredHeight() : heightFit, MeasureSpec.EXACTLY));
                this.imageWidth = imageGroup.getMeasuredWidth();

                if (hasImageAttribution && imageAttributionView.getMeasuredWidth() > imageGroup.getMeasuredWidth()) {
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredWidth(), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(heightFit, MeasureSpec.AT_MOST));
                }
            }
            if (excerptView.getVisibility() == VISIBLE) {
                // The excerpt wraps around the image: its top-right area is blocked from the inner
                // width minus the image width and a gutter, down to the image, gutter and
                // attribution height. The publisher sits level with the image top and the excerpt
                // starts below it, so the publisher row is taken off that height.
                int captionHeight = imageGroup.getMeasuredHeight() + gutter;
                if (hasImageAttribution) {
                    captionHeight += imageAttributionView.getMeasuredHeight();
                }
                if (publisherView.getVisibility() != GONE) {
                    captionHeight = captionHeight - (publisherView.getMeasuredHeight() + gutter);
                }
                excerptView.setBlockedArea(FLStaticTextView.BlockType.TOP_RIGHT, availableInnerWidth - imageGroup.getMeasuredWidth() - gutter, captionHeight);
                excerptView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
            if (layout == Layout.IMAGE_RIGHT && publisherView.getVisibility() != GONE) {
                // The publisher is narrowed so it ends three gutters short of the image, keeping
                // its measured height.
                publisherView.measure(MeasureSpec.makeMeasureSpec(width - imageGroup.getMeasuredWidth() - gutter * 3, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(publisherView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        } else {
            if (layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // The image column is the inner height minus the visible strips, and its width
                // follows the aspect ratio, capped at 2/5 of the inner width. For example, 400 px
                // tall at 300×600 gives 200, and an inner width of 600 keeps that, under the cap
                // of 240. chooseLayout returns this layout only for non-zero original sizes.
                int imageGroupHeight = availableInnerHeight;

                if (smallAttribution.getVisibility() != GONE) {
                    imageGroupHeight -= smallAttribution.getMeasuredHeight();
                }
                if (serviceInfo.getVisibility() != GONE) {
                    imageGroupHeight -= serviceInfo.getMeasuredHeight();
                }
                if (actionBar.getVisibility() != GONE) {
                    imageGroupHeight -= actionBar.getMeasuredHeight();
                }

                image = feedItem.getImage();
                int widthFit = imageGroupHeight * image.getOriginal_width() / image.getOriginal_height();
                widthFit = Math.min(widthFit, availableInnerWidth * 2 / 5);
                int widthSpec = widthFit;
                int widthSpecMode = MeasureSpec.AT_MOST;
                if (this.imageWidth != 0) {
                    widthSpec = this.imageWidth;
                    widthSpecMode = MeasureSpec.EXACTLY;
                }

                // A width of 100 px or less collapses the image to zero height, leaving the text
                // column nearly the full width.
                if (widthSpec > 100) {
                    imageGroup.measure(MeasureSpec.makeMeasureSpec(widthSpec, widthSpecMode), MeasureSpec.makeMeasureSpec(imageGroupHeight, MeasureSpec.EXACTLY));
                } else {
                    imageGroup.measure(MeasureSpec.makeMeasureSpec(0, widthSpecMode),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
                this.imageWidth = this.imageGroup.getMeasuredWidth();

                // The title is refit to the narrower column, starting from the size already
                // picked, so it can only get smaller.
                int flippedTitleSize = fitTitleTextSize(originalTitleSize, availableInnerWidth - this.imageWidth - gutter, titleLength, remainingHeight);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(flippedTitleSize));

                // From here the title, tag, publisher and excerpt all share the column to the left
                // of the image.
                availableInnerWidth -= imageGroup.getMeasuredWidth() + gutter;
                if (titleView.getVisibility() == VISIBLE) {
                    titleView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                    remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
                }
                if (topicTagView.getVisibility() == VISIBLE) {
                    topicTagView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableInnerHeight, MeasureSpec.UNSPECIFIED));
                    if (remainingHeight < topicTagView.getMeasuredHeight() + topicMargin) {
                        topicTagView.setVisibility(GONE);
                    } else {
                        remainingHeight -= topicTagView.getMeasuredHeight() + topicMargin;
                    }
                }
                if (publisherView.getVisibility() != GONE) {
                    publisherView.measure(MeasureSpec.makeMeasureSpec(width - this.imageWidth - gutter * 3, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(publisherView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }

                // make a gradient
                if (largerCaretView) {
                    // With a standalone caret, a gradient covering the whole image is measured.
                    // onLayout places it over the image only while the caret shows.
                    gradientTopHalfView.setVisibility(VISIBLE);
                    gradientTopHalfView.measure(MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(imageGroup.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            // One gutter is taken from the budget before the excerpt; the excerpt gets whatever is
            // left, with no wrap-around area.
            remainingHeight = Math.max(0, remainingHeight - gutter);
            if (excerptView.getVisibility() == VISIBLE) {
                excerptView.measure(MeasureSpec.makeMeasureSpec(availableInnerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
        }

        // The card always takes the full sizes from the specs whatever their mode, so its content
        // never changes the card's own size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // bottomY tracks the top of the strips stacked at the bottom, and content above is placed
        // relative to it.
        int width = r - l;
        int height = b - t;
        int actualLeftMargin = getPaddingLeft();
        int actualTopMargin = getPaddingTop();

        int bottomY = height;
        if (smallAttribution.getVisibility() != GONE) {
            int smallAttributionHeight = smallAttribution.getMeasuredHeight();
            // The small attribution goes at the very bottom, across from x=0.
            smallAttribution.layout(0, bottomY - smallAttributionHeight, smallAttribution.getMeasuredWidth(), bottomY);
            bottomY -= smallAttributionHeight;
        }

        if (serviceInfo.getVisibility() != GONE) {
            int serviceLeft = 0;
            int serviceTop = 0;
            // Under a forced full bleed, the service info or caret moves down by bleedInset. Only
            // one of the two is placed, with the service info taking priority.
            if (mustFullBleed) {
                serviceTop += bleedInset;
            }
            serviceInfo.layout(serviceLeft, serviceTop, serviceLeft + serviceInfo.getMeasuredWidth(), serviceTop + serviceInfo.getMeasuredHeight());
        } else if (caretWrapper.getVisibility() != GONE) {
            //  Adjust this so the ellipsis is below the bleed inset
            int caretLeft = width - caretWrapper.getMeasuredWidth();
            int caretTop = mustFullBleed ? bleedInset : 0;
            caretWrapper.layout(caretLeft, caretTop, caretLeft + caretWrapper.getMeasuredWidth(), caretTop + caretWrapper.getMeasuredHeight());
        }

        if (actionBar.getVisibility() != GONE) {
            int actionBarHeight = actionBar.getMeasuredHeight();
            bottomY -= actionBarHeight;
            // The bar's bottom is the full height, not the previous bottomY. onMeasure never
            // leaves both the bar and the small attribution visible, so they cannot stack.
            actionBar.layout(0, bottomY, actionBar.getMeasuredWidth(), height);
        }

        if (layout == Layout.IMAGE_TOP) {
            int topY = 0;
            // The image starts below the service info unless the service info shows only caret and
            // date; in that case it is overlaid on the image with the top gradient, as decided in
            // onMeasure.
            if (serviceInfo.getVisibility() != GONE && !serviceInfo.hasOnlyCaretAndDate()) {
                topY = serviceInfo.getMeasuredHeight() + topY;
            }

            if (gradientTopHalfView.getVisibility() != GONE) {
                gradientTopHalfView.layout(0, 0, gradientTopHalfView.getMeasuredWidth(), gradientTopHalfView.getMeasuredHeight());
            }

            imageGroup.layout(0, topY,
                    0 + imageGroup.getMeasuredWidth(), topY + imageGroup.getMeasuredHeight());
            if (videoIconView.getVisibility() != GONE) {
                layoutVideoIndicator(0, topY);
            }

            int imageHeight = topY + imageGroup.getMeasuredHeight();
            // The tag overlays the image's bottom-left corner, inset by gutter from the left and
            // by topicMargin from the bottom.
            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(gutter, imageHeight - topicTagView.getMeasuredHeight() - topicMargin,
                        gutter + topicTagView.getMeasuredWidth(), imageHeight - topicMargin);
            }
            if (hasImageAttribution) {
                // align to the right edge of the image
                int gravityOffset = imageGroup.getMeasuredWidth() - imageAttributionView.getMeasuredWidth() - getPaddingLeft();
                imageAttributionView.layout(0 + gravityOffset, imageHeight, 0 + gravityOffset + imageAttributionView.getMeasuredWidth(),
                        imageHeight + imageAttributionView.getMeasuredHeight());
                imageHeight += imageAttributionView.getMeasuredHeight();
            }
            // The title, publisher and excerpt then stack below the image, separated by gutters.
            imageHeight += gutter;
            if (titleView.getVisibility() == VISIBLE) {
                titleView.layout(actualLeftMargin, imageHeight, actualLeftMargin + titleView.getMeasuredWidth(), imageHeight + titleView.getMeasuredHeight());
                imageHeight = imageHeight + titleView.getMeasuredHeight() + gutter;
            }

            if (publisherView.getVisibility() != GONE) {
                publisherView.layout(actualLeftMargin, imageHeight, actualLeftMargin + publisherView.getMeasuredWidth(), imageHeight + publisherView.getMeasuredHeight());
                imageHeight = imageHeight + publisherView.getMeasuredHeight() + gutter;
            }

            if (excerptView.getVisibility() == VISIBLE) {
                int excerptRight = excerptView.getMeasuredWidth();
                excerptView.layout(actualLeftMargin, imageHeight, actualLeftMargin + excerptRight, imageHeight + excerptView.getMeasuredHeight());
            }
        } else if (layout == Layout.FULL_BLEED) {

            int yOffset = 0;
            // The image fills the card from the top. The bottom gradient ends at the image bottom,
            // and the text is stacked upward from a gutter above that edge.
            imageGroup.layout(0, yOffset, imageGroup.getMeasuredWidth(), yOffset + imageGroup.getMeasuredHeight());
            if (videoIconView.getVisibility() != GONE) {
                layoutVideoIndicator(0, yOffset);
            }
            if (gradientTopHalfView.getVisibility() != GONE) {
                gradientTopHalfView.layout(0, 0, gradientTopHalfView.getMeasuredWidth(), gradientTopHalfView.getMeasuredHeight());
            }

            int startY = imageGroup.getMeasuredHeight();
            int gradientHeight = gradientView.getMeasuredHeight();
            gradientView.layout(0, startY - gradientHeight, imageGroup.getMeasuredWidth(), startY);
            int verticalPosition = startY - gutter;

            if (publisherView.getVisibility() != GONE) {
                // The publisher sits directly above the bottom strips, and bottomY moves up past
                // it.
                bottomY -= publisherView.getMeasuredHeight() + gutter;
                publisherView.layout(actualLeftMargin, bottomY, actualLeftMargin + publisherView.getMeasuredWidth(), bottomY + publisherView.getMeasuredHeight());
            }

            if (hasImageAttribution) {
                // align to the right edge of the image
                int gravityOffset = imageGroup.getMeasuredWidth() + actualLeftMargin - imageAttributionView.getMeasuredWidth();
                imageAttributionView.layout(0 + gravityOffset, verticalPosition, 0 + gravityOffset + imageAttributionView.getMeasuredWidth(),
                        verticalPosition + imageAttributionView.getMeasuredHeight());
                verticalPosition -= imageAttributionView.getMeasuredHeight();
            }

            if (titleView.getVisibility() == VISIBLE) {
                // With a non-compact small attribution, the title sits just above the attribution
                // line. Otherwise it sits a gutter above bottomY, that is above the strips and
                // publisher.
                if (smallAttribution.getVisibility() != GONE && !smallAttribution.isCompact) {
                    verticalPosition = verticalPosition - titleView.getMeasuredHeight();
                } else {
                    verticalPosition = bottomY - gutter - titleView.getMeasuredHeight();
                }
                titleView.layout(actualLeftMargin, verticalPosition, actualLeftMargin + titleView.getMeasuredWidth(), verticalPosition + titleView.getMeasuredHeight());
            }

            if (topicTagView.getVisibility() != GONE) {
                // The tag goes above the title, separated by topicMargin.
                int topicY = verticalPosition - topicTagView.getMeasuredHeight() - topicMargin;
                topicTagView.layout(
                        actualLeftMargin,
                        topicY,
                        actualLeftMargin + topicTagView.getMeasuredWidth(),
                        topicY + topicTagView.getMeasuredHeight()
                );
            }
        } else if (layout == Layout.IMAGE_RIGHT || layout == Layout.NO_IMAGE) {
            // Text stacks from the top padding, below the service info if shown: tag, then title.
            // The image is then right-aligned a gutter from the edge, with its top level with the
            // publisher or excerpt that follows.
            int imageX = actualLeftMargin;
            if (serviceInfo.getVisibility() != GONE) {
                actualTopMargin += serviceInfo.getMeasuredHeight();
            }
            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + topicTagView.getMeasuredWidth(), actualTopMargin + topicTagView.getMeasuredHeight());
                actualTopMargin += topicTagView.getMeasuredHeight() + topicMargin;
            }
            if (titleView.getVisibility() != GONE) {
                titleView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + titleView.getMeasuredWidth(), actualTopMargin + titleView.getMeasuredHeight());
                actualTopMargin += titleView.getMeasuredHeight() + gutter;
            }
            if (imageGroup.getVisibility() != GONE) {
                imageX = width - gutter - imageGroup.getMeasuredWidth();
                int publisherX = actualLeftMargin;

                // if the article is Arabic, mirror the layout
                if (ItemUtil.isArabicItem(feedItem)) {
                    // For Arabic items the image moves to the left gutter and the publisher to the
                    // right edge.
                    publisherX = width - gutter - publisherView.getMeasuredWidth();
                    imageX = gutter;
                }

                imageGroup.layout(imageX, actualTopMargin, imageX + imageGroup.getMeasuredWidth(), actualTopMargin + imageGroup.getMeasuredHeight());
                // The video icon is placed only if it plus one gutter fits the image in both
                // directions. A collapsed 0×0 image therefore gets no icon position.
                if (videoIconView.getVisibility() != GONE && videoIconFits()) {
                    layoutVideoIndicator(imageX, actualTopMargin);
                }

                // Reads the image bottom just assigned by the layout call above.
                int captionTop = imageGroup.getBottom();
                if (imageAttributionView.getVisibility() != GONE) {
                    captionTop += gutter;
                    imageAttributionView.layout(imageX, captionTop, imageX + imageAttributionView.getMeasuredWidth(), captionTop + imageAttributionView.getMeasuredHeight());
                }

                if (publisherView.getVisibility() != GONE) {
                    publisherView.layout(publisherX, actualTopMargin, publisherX + publisherView.getMeasuredWidth(), actualTopMargin + publisherView.getMeasuredHeight());
                    actualTopMargin += publisherView.getMeasuredHeight() + gutter;
                }
            } else if (publisherView.getVisibility() != GONE) {
                publisherView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + publisherView.getMeasuredWidth(), actualTopMargin + publisherView.getMeasuredHeight());
                actualTopMargin += publisherView.getMeasuredHeight() + gutter;
            }

            // The excerpt always starts at the left margin. Its blocked top-right area from
            // measure keeps its text clear of the image.
            excerptView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + excerptView.getMeasuredWidth(), actualTopMargin + excerptView.getMeasuredHeight());
        } else if (layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
            // The image column is right-aligned a gutter from the edge and starts below the
            // service info, beside the tag, title, publisher and excerpt, which stack in the left
            // column.
            if (serviceInfo.getVisibility() != GONE) {
                actualTopMargin += serviceInfo.getMeasuredHeight();
            }
            int imageRight = width - gutter;
            int imageLeft = imageRight - imageGroup.getMeasuredWidth();
            int imageBottom = actualTopMargin + imageGroup.getMeasuredHeight();
            imageGroup.layout(imageLeft, actualTopMargin, imageRight, imageBottom);

            if (videoIconView.getVisibility() != GONE && videoIconFits()) {
                layoutVideoIndicator(imageLeft, actualTopMargin);
            }
            // The gradient was measured only when the caret is shown, so it is placed over the
            // image only then.
            if (caretWrapper.getVisibility() != GONE) {
                gradientTopHalfView.layout(imageLeft, actualTopMargin, imageRight, imageBottom);
            }

            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + topicTagView.getMeasuredWidth(), actualTopMargin + topicTagView.getMeasuredHeight());
                actualTopMargin += topicTagView.getMeasuredHeight() + topicMargin;
            }
            titleView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + titleView.getMeasuredWidth(), actualTopMargin + titleView.getMeasuredHeight());
            actualTopMargin += titleView.getMeasuredHeight() + gutter;
            if (publisherView.getVisibility() != GONE) {
                publisherView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + publisherView.getMeasuredWidth(), actualTopMargin + publisherView.getMeasuredHeight());
                actualTopMargin += publisherView.getMeasuredHeight() + gutter;
            }
            int excerptBottom = actualTopMargin + excerptView.getMeasuredHeight();
            excerptView.layout(actualLeftMargin, actualTopMargin, actualLeftMargin + excerptView.getMeasuredWidth(), excerptBottom);
        }
    }

    /**
     * Static and depends only on its arguments and the application's density. The checks run in
     * order: gallery gives IMAGE_TOP; forced bleed gives FULL_BLEED; no image, an area under 21000
     * dp², or a zero original size gives NO_IMAGE. After that it tries FULL_BLEED, then IMAGE_TOP,
     * then IMAGE_RIGHT, falling back to IMAGE_RIGHT_FULL_HEIGHT.
     */
    public static Layout chooseLayout(int availableInnerWidth, int availableInnerHeight, FeedItem item, boolean mustFullBleed, boolean canFullBleed, boolean isGalleryPost) {
        Layout layout;
        float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
        int availableWidthDp = (int) (availableInnerWidth / density);
        int availableHeightDp = (int) (availableInnerHeight / density);

        if (isGalleryPost) {
            layout = Layout.IMAGE_TOP;
        } else if (mustFullBleed) {
            layout = Layout.FULL_BLEED;
        } else if (!item.hasImage()) {
            layout = Layout.NO_IMAGE;
        } else if (availableInnerWidth == 0 || availableInnerHeight == 0 || availableWidthDp * availableHeightDp < 21000) {
            layout = Layout.NO_IMAGE;
        } else {
            Image image = item.getImage();
            int imageWidth = image != null ? image.getOriginal_width() : 0;
            int imageHeight = image != null ? image.getOriginal_height() : 0;
            // Float division, so a zero height gives Infinity or NaN rather than an exception. The
            // ratio is only used after the zero check below.
            float imageAspectRatio = (float) imageWidth / imageHeight;
            if (imageWidth == 0 || imageHeight == 0) {
                layout = Layout.NO_IMAGE;
            } else {
                // Height of the image scaled to the full inner width, as a share of the available
                // height. For example, at width 600 px an 800×600 image is 450 px tall; at density
                // 2 that is 225 dp, and against 250 dp it gives 0.9, above 0.8.
                float imagePixelHeight = (float) imageHeight / imageWidth * availableInnerWidth;
                float imageContentHeightRatio = imagePixelHeight / density / availableHeightDp;
                // Compares the original pixel width with the dp width divided by 1.3. For example,
                // 300 dp gives about 230.7, so an 800 px image is wide enough.
                boolean wideEnough = imageWidth > availableWidthDp / 1.3;
                if (canFullBleed && imageContentHeightRatio > 0.8 && wideEnough && !image.isGraphic()) {
                    layout = Layout.FULL_BLEED;
                } else {
                    // Free dp below a full-width image. A stripped title needs 40 dp if it is over
                    // 3 characters and 80 dp if it is over 30.
                    int freeSpaceDp = (int) ((availableInnerHeight - imagePixelHeight) / density);

                    int titleSpaceNeeded = 0;
                    if (item.getStrippedTitle() != null) {
                        if (item.getStrippedTitle().length() > 3) {
                            titleSpaceNeeded += 40;
                        }
                        if (item.getStrippedTitle().length() > 30) {
                            titleSpaceNeeded += 40;
                        }
                    }
                    boolean enoughTextSpace = freeSpaceDp > titleSpaceNeeded;
                    if (enoughTextSpace && imageWidth > imageHeight && wideEnough) {
                        layout = Layout.IMAGE_TOP;
                    } else if (availableHeightDp >= 180 && imageAspectRatio * availableHeightDp / availableWidthDp > 0.5f) {
                        layout = Layout.IMAGE_RIGHT;
                    } else {
                        layout = Layout.IMAGE_RIGHT_FULL_HEIGHT;
                    }
                }
            }
        }
        return layout;
    }

    /**
     * Starts at the given size resource and steps down a fixed chain of four sizes until the title
     * fits the width and height at the view's max lines, or the smallest size is reached. It
     * returns the resource id, not pixels; callers pass one of the four chain ids.
     */
    private int fitTitleTextSize(int dimenResId, int availableInnerWidth, int titleLength, int availableInnerHeight) {
        int textSize = activity.getResources().getDimensionPixelSize(dimenResId);
        // step down to the next smaller title size until the title fits

        int resIdToTry = dimenResId;
        while (resIdToTry != 2131689933
                && !FLTextUtil.fitsWithinLines(1.8, availableInnerWidth, titleLength, titleView.getMaxLines(), textSize, availableInnerHeight)) {
            int smallerSize;
            switch (resIdToTry) {
                case 2131689930:
                    smallerSize = 2131689931;
                    break;
                case 2131689931:
                    smallerSize = 2131689932;
                    break;
                case 2131689932:
                    smallerSize = 2131689933;
                    break;
                default:
                    smallerSize = resIdToTry;
            }
            resIdToTry = smallerSize;
            textSize = activity.getResources().getDimensionPixelSize(resIdToTry);
        }
        return resIdToTry;
    }

    private void loadImages() {

        List<Image> images;

        if (isGalleryPost) {
            // A gallery asks for croppable images with a limit of 4; otherwise the list holds just
            // the item's main image.
            images = feedItem.getCroppableImages(4);
        } else {
            images = Collections.singletonList(feedItem.getImage());
        }

        if (images.size() > 0) {
            // The card is passed as the click and long-click listener, so image taps reach onClick
            // and onLongClick. An empty list leaves the group's current images in place.
            imageGroup.setImages(images, this, this);
        }
    }

    private void layoutVideoIndicator(int left, int top) {
        // Centers the icon inside the image group whose top-left is given. For example, a 300 px
        // image with a 60 px icon puts the icon at left+120.
        int videoLeft = left + (imageGroup.getMeasuredWidth() - videoIconView.getMeasuredWidth()) / 2;
        int videoTop = top + (imageGroup.getMeasuredHeight() - videoIconView.getMeasuredHeight()) / 2;
        videoIconView.layout(videoLeft, videoTop, videoLeft + videoIconView.getMeasuredWidth(), videoTop + videoIconView.getMeasuredHeight());
    }

    private boolean videoIconFits() {
        // Requires the icon plus one gutter to fit within the measured image in both width and
        // height.
        return gutter + videoIconView.getMeasuredWidth() <= imageGroup.getMeasuredWidth()
                && gutter + videoIconView.getMeasuredHeight() <= imageGroup.getMeasuredHeight();
    }
}
