/*
 * A cover tile for a home feed item. It shows a title and small attribution pinned to the bottom,
 * an optional full-tile image, a caret for tuning at the top right, and an optional logo that
 * opens a link on double tap. Construction styles the two flags from attributes, inflates the
 * layout and binds the views. bind then fills them for one item and picks colors by whether an
 * image shows. onMeasure gives the image and ripple the whole tile and keeps the title clear of
 * the caret; onLayout stacks the attribution and title up from the bottom.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import io.sweers.barber.Barber;

public class HomeFeedCoverItem extends FLViewGroup implements SectionViewHolder {
    FeedItem item;
    View caretWrapper;
    FLChameleonImageView caretIcon;
    FLMediaView itemImageView;
    FLStaticTextView titleTextView;
    AttributionSmall attributionSmall;
    View rippleView;
    protected ImageView logoView;
    /**
     * Set from XML attributes by Barber in initViews; both stay false when attrs is null, as with
     * the one-argument constructor.
     */
    public boolean showItemImage;
    public boolean showLogo;

    public HomeFeedCoverItem(Context context) {
        super(context);
        initViews(null);
    }

    public HomeFeedCoverItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public HomeFeedCoverItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        // Styling runs before inflating, and binding runs after it, because ButterKnife needs the
        // inflated children to exist.
        Barber.style(this, attrs, R.styleable.HomeFeedCoverItem);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.home_feed_cover_item, this);
        ButterKnife.bind(this);

        this.attributionSmall.setTouchFeedbackDisabled(true);
    }

    /**
     * The tile takes its size from the specs. The title is limited to the width left beside the
     * caret, so a 1080 px tile with a 96 px caret gives the title at most 984 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for EXACTLY and AT_MOST, so the tile fills what the
        // parent offers.
        int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        measureLogoView(widthMeasureSpec, heightMeasureSpec);
        // The caret is measured before the title because the title's width limit is derived from
        // the caret's measured width.
        measureCaretWrapper(widthMeasureSpec, heightMeasureSpec);
        int caretWidth = getWidthWithMargins(this.caretWrapper);
        measureTitleTextView(MeasureSpec.makeMeasureSpec(widthSize - caretWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        measureAttributionSmall(widthMeasureSpec, heightMeasureSpec);
        // This first image measure uses the parent specs; when the image is visible it is measured
        // again below at the exact tile size, and that second result replaces it.
        measureImageView(widthMeasureSpec, heightMeasureSpec);

        if (this.itemImageView.getVisibility() != View.GONE) {
            this.itemImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
        // The ripple always covers the full tile, whether or not the image shows.
        this.rippleView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureImageView(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(this.itemImageView, widthMeasureSpec, heightMeasureSpec);
    }

    private void measureAttributionSmall(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(this.attributionSmall, widthMeasureSpec, heightMeasureSpec);
    }

    private void measureTitleTextView(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(this.titleTextView, widthMeasureSpec, heightMeasureSpec);
    }

    private void measureCaretWrapper(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(this.caretWrapper, widthMeasureSpec, heightMeasureSpec);
    }

    private void measureLogoView(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.logoView.getVisibility() != View.GONE) {
            measureChildView(this.logoView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // leftX and rightX are the inner edges in the view's own coordinates, hence r - l rather
        // than r.
        int leftX = getPaddingLeft();
        int rightX = (r - l) - getPaddingRight();
        // The ripple spans the full width from the top and ignores padding.
        layoutChildFromTop(this.rippleView, 0, 0, r - l, 1);
        if (this.logoView.getVisibility() != View.GONE) {
            layoutChildFromTop(this.logoView, 0, leftX, rightX, 3);
        }
        if (this.itemImageView.getVisibility() != View.GONE) {
            layoutChildFromTop(this.itemImageView, 0, leftX, rightX, 1);
        }
        int bottomY = (b - t) - getPaddingBottom();
        // The attribution sits on the bottom edge, and the amount returned is subtracted so the
        // title is laid out upward from the attribution's top.
        bottomY -= layoutChildFromBottom(this.attributionSmall, bottomY, leftX, rightX, 17);
        layoutChildFromBottom(this.titleTextView, bottomY, leftX, rightX, 3);

        // The caret is pinned to the top right at y 0 and ignores top padding.
        this.caretWrapper.layout(rightX - this.caretWrapper.getMeasuredWidth(), 0, rightX, this.caretWrapper.getMeasuredHeight());
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        // The tag holds the bound item for code that reads it from the view.
        setTag(item);
        this.item = item;
        this.titleTextView.setText(item.getStrippedTitle());
        this.attributionSmall.bind(section, item);
        // With images on, white text and inverted attribution suit a photo behind them; if the
        // item has no image, the dark text and normal attribution are put back.
        if (this.showItemImage) {
            this.titleTextView.setTextColor(getResources().getColor(R.color.white));
            this.attributionSmall.setInverted(true);
            if (item.hasImage()) {
                Image image = item.getImage();
                if (image != null) {
                    // An original hint containing nocrop shows the whole image with FIT_CENTER
                    // instead of cropping it.
                    if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                        this.itemImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    Load.newLoader(getContext()).placeholder(R.drawable.image_loading_grid_cell)
                            .load(image)
                            .intoMediaView(this.itemImageView);
                }
                this.itemImageView.setVisibility(View.VISIBLE);
                this.caretIcon.setDefaultColorResource(R.color.grey_bbbbbb);
            } else {
                this.itemImageView.setVisibility(View.GONE);
                this.titleTextView.setTextColor(getResources().getColor(R.color.black_87));
                this.attributionSmall.setInverted(false);
                this.caretIcon.setDefaultColorResource(R.color.black_text);
            }
        } else {
            this.itemImageView.setVisibility(View.GONE);
            this.caretIcon.setDefaultColorResource(R.color.black_text);
        }
        // The listener reads this.item at click time, so it acts on the latest bound item, while
        // section is the one from this bind.
        this.caretWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlipboardUtil.showTuningPopover(section, HomeFeedCoverItem.this.item, HomeFeedCoverItem.this.caretIcon, "layout");
            }
        });
        if (this.showLogo) {
            this.logoView.setVisibility(VISIBLE);
            // The detector gets a main-looper Handler, so its double-tap timing runs on the UI
            // thread.
            final GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // In builds flagged isChinaBuild, the double tap opens nothing but is still
                    // consumed.
                    if (!FlipboardManager.isChinaBuild) {
                        ActivityUtil.openTokenUri(HomeFeedCoverItem.this.getContext(), (Uri) null, "cover_page");
                    }
                    return true;
                }
            }, new Handler(Looper.getMainLooper()));
            this.logoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);
                    // Returning true keeps the whole touch sequence coming to the detector;
                    // without the down events it could not recognise a double tap.
                    return true;
                }
            });
        } else {
            this.logoView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public final boolean isActionDisabled(int index) {
        // No action index is ever disabled.
        switch (index) {
            default:
                return false;
        }
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public final View getActionView(int index) {
        // Only index 0 maps to a view, the attribution's first child; any other index gives null.
        View target = null;
        switch (index) {
            case 0:
                target = this.attributionSmall.getViewAt(index);
                break;
        }
        return target;
    }

    @Override
    public final void setOnActionClickListener(int index, View.OnClickListener l) {
        View target = getActionView(index);
        // Indexes without an action view are ignored rather than failing.
        if (target != null) {
            target.setOnClickListener(l);
        }

    }

}
