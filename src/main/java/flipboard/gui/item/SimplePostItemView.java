/*
 * Draws one post row: title, publisher, an optional comment count, a flip button and an image, in
 * one of two modes. Mode 1 fills the row with the image and lays the text over it in one color
 * set. Mode 0 puts a third-width image on the right beside the text. bindItem() fills the children
 * for an item and keeps the row registered as a commentary observer on the item's primary item
 * while the row is attached. onMeasure() and onLayout() then size and place the children by hand.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

public class SimplePostItemView extends FLViewGroup implements FeedItem.CommentaryChangedObserver {

    FLMediaView imageView;
    FLStaticTextView titleTextView;
    FLStaticTextView publisherView;
    FLChameleonImageView commentaryIcon;
    FLStaticTextView commentaryCount;
    FLStaticTextView commentarySeparator;
    FLChameleonImageView flipButtonView;
    View touchFeedbackView;

    Section section;
    FeedItem feedItem;
    /**
     * 1 is the large full-bleed image mode and 0 the side-image mode. onMeasure, onLayout,
     * bindItem and the list's divider overlay all branch on it.
     */
    int imageMode = 0;
    String partnerId;
    String navFrom;

    public SimplePostItemView(Context context) {
        super(context);
        init(context);
    }

    public SimplePostItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimplePostItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Binding right after inflating means every bound child exists before any measure, layout
        // or bindItem call.
        LayoutInflater.from(context).inflate(2130903425, this);
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The touch feedback view is forced to exactly the row's size so it covers the whole row.
        touchFeedbackView.measure(widthSpec, heightSpec);

        measureChildView(flipButtonView, widthMeasureSpec, heightMeasureSpec);
        if (imageMode == 1) {
            imageView.measure(widthSpec, heightSpec);
            // The variable is named for height but holds the flip button's width with margins,
            // which is used as horizontal space taken from the footer and title.
            int flipButtonHeightSpace = getWidthWithMargins(flipButtonView);
            measureFooter(flipButtonHeightSpace, widthMeasureSpec, heightMeasureSpec);
            // The title gets the row's height minus the taller of the publisher and the flip
            // button, so it stops above the footer line.
            int titleMaxLinesHeight = Math.max(getHeightWithMargins(publisherView), getHeightWithMargins(flipButtonView));
            measureChildWithMargins(titleTextView, widthMeasureSpec, flipButtonHeightSpace, heightMeasureSpec, titleMaxLinesHeight);
        } else {
            // Example: width 900 gives an image exactly 300 wide. If the flip button takes 120
            // with margins, the footer and title lose max(300, 120) = 300 of width.
            int imageWidth = width / 3;
            measureChildWithMargins(imageView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
            int imageHeightSpace = Math.max(imageView.getMeasuredWidth(), getWidthWithMargins(flipButtonView));
            measureFooter(imageHeightSpace, widthMeasureSpec, heightMeasureSpec);
            measureChildWithMargins(titleTextView, widthMeasureSpec, imageHeightSpace, heightMeasureSpec, getHeightWithMargins(publisherView));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftPadding = getPaddingLeft();
        int useWidth = (right - left) - getPaddingRight();
        int useHeight = (bottom - top) - getPaddingBottom();
        // The flip button is always pinned to the bottom-right inside the padding, whatever the
        // mode.
        layoutChildFromBottom(flipButtonView, useHeight, useWidth - flipButtonView.getMeasuredWidth(), useWidth, Gravity.RIGHT);
        int baseline;
        if (imageMode == 1) {
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            // A hidden publisher moves the text baseline up by the flip button's height. A visible
            // publisher uses a fixed offset from the bottom instead.
            if (publisherView.getVisibility() == GONE) {
                baseline = useHeight - getHeightWithMargins(flipButtonView);
            } else {
                baseline = useHeight - getResources().getDimensionPixelOffset(2131689556);
            }
        } else {
            layoutChildFromLeft(imageView, useWidth - imageView.getMeasuredWidth(), 0, imageView.getMeasuredHeight(), Gravity.CENTER);
            int contentHeight = getTotalHeightWithMargins(titleTextView, publisherView);
            // Centers the title-plus-publisher block vertically. Example: row height 240, no
            // bottom padding and content 140 give an excess of 50, so the baseline is at 190.
            int verticalExcess = ((bottom - top) - contentHeight) / 2;
            baseline = useHeight - verticalExcess;
        }

        // The publisher sits on the baseline, and the value this returns is used as the footer
        // height for placing the commentary views and the title.
        int footerHeight = layoutChildFromBottom(publisherView, baseline, leftPadding, leftPadding + publisherView.getMeasuredWidth(), Gravity.LEFT);
        // Only the icon's visibility is checked; updateCommentary() shows or hides the separator,
        // icon and count together.
        if (commentaryIcon.getVisibility() == VISIBLE) {
            int currentX = leftPadding + getWidthWithMargins(publisherView);
            int subtitleHeight = baseline - footerHeight;
            // Each call returns the width it advanced by, so separator, icon and count follow each
            // other left to right after the publisher.
            currentX += layoutChildFromLeft(commentarySeparator, currentX, subtitleHeight, baseline, Gravity.CENTER);
            currentX += layoutChildFromLeft(commentaryIcon, currentX, subtitleHeight, baseline, Gravity.CENTER);
            layoutChildFromLeft(commentaryCount, currentX, subtitleHeight, baseline, Gravity.CENTER);
        }

        // The title's bottom edge sits just above the footer.
        layoutChildFromBottom(titleTextView, baseline - footerHeight, leftPadding, useWidth, Gravity.LEFT);
        // Laid out last at the full measured size, so it spans the whole row.
        touchFeedbackView.layout(0, 0, touchFeedbackView.getMeasuredWidth(), touchFeedbackView.getMeasuredHeight());
    }

    public int getImageMode() {
        return imageMode;
    }

    public void setImageMode(int imageMode) {
        // Colors, title size and the no-image background all depend on the mode, so a change
        // rebinds the current item. Setting the same mode does nothing.
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (feedItem != null) {
                bindItem(section, feedItem);
            }
        }
    }

    /** Flips the row's item into a magazine. */
    final void onFlipClicked(View view) {
        SocialHelper.flipItem((FlipboardActivity) getContext(), view, section, feedItem, navFrom);
    }

    @Override
    public void onCommentaryChanged(FeedItem item, int commentCount) {
        // The count argument is ignored; the count is read again from the item's commentary.
        updateCommentary(item);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // The observer is attached to the primary item, the same item updateCommentary()
            // reads. Adding and removing are paired with attach and detach, and with rebinding
            // while attached.
            feedItem.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().removeObserver(this);
        }
    }

    private void updateCommentary(FeedItem feedItem) {
        // Null commentary leaves the three commentary views as they are. A count of zero or less
        // hides all three together.
        if (feedItem.commentary != null) {
            int count = feedItem.commentary.commentCount;
            if (count > 0) {
                commentarySeparator.setVisibility(View.VISIBLE);
                commentaryIcon.setVisibility(View.VISIBLE);
                commentaryCount.setVisibility(View.VISIBLE);
                commentaryCount.setText(String.valueOf(count));
            } else {
                commentarySeparator.setVisibility(View.GONE);
                commentaryIcon.setVisibility(View.GONE);
                commentaryCount.setVisibility(View.GONE);
            }
        }
    }

    public final void bindItem(Section section, FeedItem item) {
        setTag(item);
        this.section = section;
        // A window token means the row is attached. Observers are only changed while attached, and
        // onAttachedToWindow and onDetachedFromWindow handle the rest.
        boolean attached = getWindowToken() != null;
        if (attached && feedItem != null) {
            feedItem.getPrimaryItem().removeObserver(this);
        }
        feedItem = item;
        if (attached) {
            feedItem.getPrimaryItem().addObserver(this);
        }
        // Commentary is read from the primary item, matching the object observed above.
        updateCommentary(feedItem.getPrimaryItem());
        // Mode 1 sets one color resource on every text view and the icon filter, and sets a
        // mode-specific title size. Mode 0 sets a separate color pair but does not set the title
        // size.
        if (imageMode == 1) {
            titleTextView.setTextColorResource(2131820559);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131689929));
            publisherView.setTextColorResource(2131820559);
            commentarySeparator.setTextColorResource(2131820559);
            commentaryIcon.setColorFilter(ColorFilterUtil.createColorFilter(getContext(), 2131820559));
            commentaryCount.setTextColorResource(2131820559);
        } else {
            titleTextView.setTextColorResource(2131820849);
            publisherView.setTextColorResource(2131820851);
            commentarySeparator.setTextColorResource(2131820851);
            commentaryIcon.setColorFilter(ColorFilterUtil.createColorFilter(getContext(), 2131820851));
            commentaryCount.setTextColorResource(2131820851);
        }

        titleTextView.setText(feedItem.getStrippedTitle());
        FeedSectionLink link = feedItem.getAuthorSectionLink();
        // Hidden first so that a missing link or title never leaves an earlier item's publisher
        // showing.
        publisherView.setVisibility(View.GONE);
        if (link != null) {
            String title = link.title;
            // A title containing that host is not shown, and the publisher then stays hidden.
            if (title != null && !title.contains("cdn.flipboard.com")) {
                publisherView.setVisibility(View.VISIBLE);
                publisherView.setText(title);
            }
        }

        // The media view is reset before every bind because rows are reused for different items.
        imageView.reset();
        boolean hasImage = feedItem.hasImage();
        FlipboardUtil.updateLikeButton(flipButtonView, hasImage, false);
        if (hasImage) {
            imageView.setVisibility(View.VISIBLE);
            Image image = feedItem.getImage();
            // A "nocrop" hint switches the image to fit inside the view without cropping.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The original width and height are passed before loading, and the placeholder
            // resource is shown while the image loads.
            imageView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            Load.newLoader(getContext()).placeholder(2131820778).load(image).intoMediaView(imageView);
            FlipboardUtil.updateLikeButton(flipButtonView, true, false);
        } else {
            imageView.setVisibility(View.GONE);
            // The background color is set only for a large-mode row without an image.
            if (imageMode == 1) {
                setBackgroundColor(getResources().getColor(2131820872));
            }
        }
    }

    private void measureFooter(int offset, int widthMeasureSpec, int heightMeasureSpec) {
        // Each footer view is measured with the widths already taken to its right, in order count,
        // icon, separator, publisher. Example: offset 300, count 40, icon 50 and separator 20
        // leave the publisher measured with 410 used.
        measureChildWithMargins(commentaryCount, widthMeasureSpec, offset, heightMeasureSpec, 0);
        offset += getWidthWithMargins(commentaryCount);
        measureChildWithMargins(commentaryIcon, widthMeasureSpec, offset, heightMeasureSpec, 0);
        offset += getWidthWithMargins(commentaryIcon);
        measureChildWithMargins(commentarySeparator, widthMeasureSpec, offset, heightMeasureSpec, 0);
        offset += getWidthWithMargins(commentarySeparator);
        measureChildWithMargins(publisherView, widthMeasureSpec, offset, heightMeasureSpec, 0);
    }

    public void setFrom(String navFrom) {
        this.navFrom = navFrom;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
