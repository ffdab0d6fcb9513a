/*
 * Draws one tile for a section: a media view filled with the cover item's image or, when there is
 * none, a colored or gradient background, with a shadow, a title, an optional author subtitle,
 * body text and a full-size gradient overlay above it. The constructor builds the children with
 * createViews and then binds container.tocItem. bindContent loads the image when the tile is near
 * position 0 and otherwise hands off to updateTileState, which picks between a sign-in tile, an
 * empty placeholder and a text tile. onVisibilityChanged starts image loads as the tile enters
 * range and swaps in a blank media view as it leaves. As an rx Observer the tile redraws on each
 * image update and falls back to updateTileState on load errors.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.flipping.FLViewIntf;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import rx.Observer;

public class TileView extends ViewGroup implements FLViewIntf, Observer {

    /**
     * Backgrounds for text tiles. An index into this array comes from getNextGradientIndex, so the
     * array's length sets how that counter cycles.
     */
    public static final int[] gradientDrawables = new int[]{
            2130838068,
            2130838069,
            2130838071,
            2130838070
    };

    /**
     * Shared by every tile, so consecutive tiles that need a gradient take successive entries.
     */
    private static int gradientCounter = 0;

    /**
     * Background resources; one is picked at random when the constructor gets a negative
     * placeholderColor.
     */
    private static final int[] grayColors = {
            2131820651,
            2131820652,
            2131820653,
    };

    /**
     * Last position and visibility passed to onVisibilityChanged; bindContent reads them through
     * isInRange. position starts at 0, which isInRange always accepts, so the constructor's first
     * bindContent loads the image even though visible is still false.
     */
    private int position;
    private boolean visible;
    /**
     * True while mediaView holds no started load. onVisibilityChanged flips it so a load or a
     * reset happens once per entry into or exit from range. Starting at true lets the first
     * in-range callback start a load.
     */
    private boolean cleared = true;

    /**
     * Negative means not chosen yet; getGradientIndex and updateTileState replace it from the
     * shared counter when first needed and keep it afterwards.
     */
    protected int gradientIndex;
    /**
     * A background resource id rather than a color value, since it is passed to
     * setBackgroundResource.
     */
    protected int placeholderColor;

    protected FLMediaView mediaView;
    protected FLStaticTextView titleView;
    protected FLStaticTextView subtitleView;
    protected FLStaticTextView bodyView;
    protected View gradientOverlayView;
    protected View shadowView;

    /**
     * Holds the color last chosen by the sign-in branch of updateTileState.
     */
    protected int serviceTileColor;

    protected boolean isLarge;

    FeedItem feedItem;
    TileContainer container;

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // A failed image load leaves the tile to be drawn from its other data, as if it had no
        // image.
        updateTileState();
    }

    @Override
    public void onNext(Object o) {
        // Posting runs the redraw on the UI thread and reads mediaView when it runs, so a view
        // swapped in by onVisibilityChanged is the one invalidated.
        post(new Runnable() {
            @Override
            public void run() {
                mediaView.invalidate();
            }
        });
    }

    /**
     * Returns the current counter and advances it with wraparound: with four drawables, successive
     * calls give 0, 1, 2, 3, 0.
     */
    private static int getNextGradientIndex() {
        int i = gradientCounter;
        if (++gradientCounter >= gradientDrawables.length) {
            gradientCounter = 0;
        }
        return i;
    }

    /**
     * Math.random() is in [0, 1), so the product truncates to 0, 1 or 2 and never indexes past the
     * array.
     */
    private static int getRandomGray() {
        return grayColors[(int) (Math.random() * grayColors.length)];
    }


    /**
     * Delegates with isLarge set to true, which picks the large shadow resource and the
     * top-anchored shadow layout.
     */
    TileView(TileContainer container, int gradientIndex, int placeholderColor, boolean visible) {
        this(container, gradientIndex, placeholderColor, true, visible);
    }

    /**
     * createViews must run before bindFeedItem, because bindContent and updateTileState use
     * mediaView and bodyView. The visible flag only reaches createViews; the visible field stays
     * false until onVisibilityChanged.
     */
    TileView(TileContainer container, int gradientIndex, int placeholderColor, boolean isLarge, boolean visible) {
        // container.section must be set before construction, since createViews reads its author
        // name unconditionally; container.tocItem may be null, which leads to updateTileState.
        super(container.getContext());
        this.gradientIndex = gradientIndex;
        this.placeholderColor = placeholderColor < 0 ? getRandomGray() : placeholderColor;
        this.isLarge = isLarge;
        this.container = container;
        // ViewGroups skip onDraw by default; clearing that flag makes the tile draw itself.
        setWillNotDraw(false);

        createViews(visible);

        if (titleView != null) {
            titleView.setText(container.section.getDisplayTitle());
        }

        bindFeedItem();
    }


    /**
     * Title and subtitle exist only when the container shows titles or the section has an author;
     * mediaView, shadowView, bodyView and the overlay are always created. Horizontal padding is 12
     * dp on the left and 20 dp on the right. Under RTL the two values are swapped, and because
     * each swap writes the same numbers, every later view keeps the swap.
     */
    protected void createViews(boolean visible) {
        int titleRight = 12;
        int bodyRight = 20;
        Context context = getContext();
        mediaView = new FLMediaView(getContext());
        mediaView.setBackgroundResource(placeholderColor);
        addView(mediaView);


        shadowView = new View(context);
        shadowView.setBackgroundResource(isLarge ? 2130838078 : 2130837655);
        addView(shadowView);

        if (container.shouldShowTitle()) {
            titleView = new FLStaticTextView(context, null);
            titleView.setTypeface(FlipboardManager.sharedInstance.mediumTypeface);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131689611));
            titleView.setTextColor(Color.WHITE);
            titleView.setMaxLines(2);


            if (FlipboardUtil.isRtlEnabled()) {
                bodyRight = 12;
                titleRight = 20;
                titleView.setRtlAlignment(true);
            }

            titleView.setPadding((int) AndroidUtil.dpToPx(titleRight, context),
                    (int) AndroidUtil.dpToPx(8, context),
                    (int) AndroidUtil.dpToPx(bodyRight, context),
                    (int) AndroidUtil.dpToPx(0, context));

            addView(titleView);
        }

        // Created only when the section has an author; bindContent and updateTileState check it
        // for null before writing to it.
        if (container.section.getAuthorName() != null) {
            subtitleView = new FLStaticTextView(context, null);
            subtitleView.setTypeface(FlipboardManager.sharedInstance. mediumTypeface);
            subtitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131689610));
            subtitleView.setMaxLines(getResources().getInteger(2131492865));
            subtitleView.setTextColor(Color.WHITE);


            if (FlipboardUtil.isRtlEnabled()) {
                bodyRight = 12;
                titleRight = 20;
                subtitleView.setRtlAlignment(true);
            }

            subtitleView.setPadding((int) AndroidUtil.dpToPx(titleRight, context),
                    (int) AndroidUtil.dpToPx(0, context),
                    (int) AndroidUtil.dpToPx(bodyRight, context),
                    (int) AndroidUtil.dpToPx(0, context));

            addView(subtitleView);
        }

        bodyView = new FLStaticTextView(context, null);
        bodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131689610));
        bodyView.setMaxLines(getResources().getInteger(2131492865));
        bodyView.setTextColor(Color.WHITE);

        if (FlipboardUtil.isRtlEnabled()) {
            bodyRight = 12;
            titleRight = 20;
            bodyView.setRtlAlignment(true);
        }

        bodyView.setPadding((int) AndroidUtil.dpToPx(titleRight, context),
                (int) AndroidUtil.dpToPx(8, context),
                (int) AndroidUtil.dpToPx(bodyRight, context),
                (int) AndroidUtil.dpToPx(8, context));

        addView(bodyView);

        // Added last, so it is the topmost child and covers the text views as well as the image.
        gradientOverlayView = new View(context);
        gradientOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gradientOverlayView.setBackgroundResource(2130838066);
        addView(gradientOverlayView);
    }

    /**
     * Reads the container's current cover item and redraws, so calling it again refreshes the tile
     * after tocItem changes.
     */
    protected void bindFeedItem() {
        feedItem = container.tocItem;
        bindContent();
    }

    /** The section has no cover item any more. */
    final void clearItem() {
        feedItem = null;
        bindContent();
    }

    /** The section started loading: a tile without an item stops showing "no items". */
    final void onSectionUpdating() {
        // Tiles that have an item are left as they are; for the others, updateTileState's no-item
        // branch empties the body while the section is in progress or refreshing.
        if (feedItem == null) {
            updateTileState();
        }
    }

    /**
     * Assigns lazily from the shared counter, as updateTileState does, so whichever runs first
     * fixes the tile's gradient.
     */
    public int getGradientIndex() {
        if(gradientIndex < 0) {
            gradientIndex = getNextGradientIndex();
        }
        return gradientIndex;
    }

    /**
     * With an image URL, loads the image only while in range, then shows the shadow and title,
     * empties the body and fills the subtitle with the formatted author string. Without one, the
     * background and text come from updateTileState instead.
     */
    protected final void bindContent() {
        String image = feedItem == null ? null : feedItem.getImageUrl();
        if (image != null) {
            if (isInRange(visible, position)) {
                int width = container.getWidth();
                int height = container.getHeight();
                // When the container has a size, the load goes through an observable bound to this
                // view's lifetime, with this tile as subscriber for redraws and error fallback.
                // Before the container is laid out, the image goes straight into mediaView with no
                // callbacks.
                if (width > 0 && height > 0) {
                    Load.newLoader(getContext())
                            .load(feedItem.getImage())
                            .observeInto(mediaView)
                            .compose(BindTransformer.bindView(this))
                            .subscribe(this);
                } else {
                    Load.newLoader(getContext()).load(feedItem.getImage()).intoMediaView(mediaView);
                }
            }

            if (shadowView != null) {
                shadowView.setVisibility(VISIBLE);
            }
            bodyView.setText("");

            if (titleView != null) {
                titleView.setText(container.section.getDisplayTitle());
            }

            if (subtitleView != null) {
                subtitleView.setText(Format.format(getResources().getString(2131428123), container.section.getAuthorName()));
            }
        } else {
            updateTileState();
        }
    }

    private void updateTileState() {
        if (shadowView != null) {
            shadowView.setVisibility(GONE);
        }

        // Three cases in order: a known service the user is not logged into gets a sign-in tile, a
        // missing item gets the placeholder, and an item without an image gets a gradient text
        // tile. The shadow is hidden in every case.
        String remoteid = container.section.sectionData.remoteid;
        if (FlipboardManager.sharedInstance. hasService(remoteid) && !FlipboardManager.sharedInstance. currentUser.isLoggedIn(remoteid)) {
            ConfigService service = FlipboardManager.sharedInstance. getConfigService(String.valueOf(container.section.sectionData.remoteid));
            // The config color has no leading '#', which Color.parseColor needs, so one is
            // prepended: "ff0000" becomes "#ff0000", opaque red. Without a config color, a
            // resource color is used.
            serviceTileColor = service.tocServiceTileColor != null ? Color.parseColor("#" + service.tocServiceTileColor) :
                    getResources().getColor(2131820803);
            mediaView.setBackgroundColor(serviceTileColor);
            String signInText = service.tocSignInText();
            if (signInText != null) {
                bodyView.setText(signInText);
            } else {
                bodyView.setText(getContext().getString(2131428129));
            }

            if (titleView != null) {
                titleView.setText(container.section.getDisplayTitle());
            }
        } else if (feedItem == null) {
            mediaView.setBackgroundResource(placeholderColor);
            bodyView.setTextColorResource(2131820804);

            if (titleView != null) {
                titleView.setText(container.section.getDisplayTitle());
            }

            // While the section is loading or refreshing, the body stays empty rather than saying
            // there are no items; the section's own noItemsText takes precedence over the default
            // string.
            if (container.section.inProgress.get() || (container.section.isRefreshing())) {
                bodyView.setText("");
            } else {
                if (container.section.meta.noItemsText != null) {
                    bodyView.setText(container.section.meta.noItemsText);
                } else {
                    bodyView.setText(2131428126);
                }
            }
        } else {
            if (gradientIndex < 0) {
                gradientIndex = getNextGradientIndex();
            }
            mediaView.setBackgroundResource(gradientDrawables[gradientIndex]);

            if (titleView != null) {
                titleView.setText(container.section.getDisplayTitle());
            }

            String body = ItemDisplayUtil.getDisplayText(feedItem);
            if (body != null) {
                AndroidUtil.prepareText(body);
                bodyView.setText(body);
                bodyView.setVisibility(VISIBLE);
            } else {
                bodyView.setVisibility(INVISIBLE);
            }

            if (subtitleView != null) {
                // Shows the raw author name here, unlike bindContent, which formats it through a
                // string resource.
                subtitleView.setText(container.section.getAuthorName());
            }

            // In this class only this text-tile branch calls onTileReady, and it does so 100 ms
            // after posting.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.onTileReady(TileView.this);
                }
            }, 100);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the specs whatever their mode, so the tile fills whatever the parent
        // offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        mediaView.measure(widthMeasureSpec, heightMeasureSpec);
        if (shadowView != null) {
            // The shadow is forced to exactly half the tile height; onLayout places it at the top
            // for large tiles and at the middle otherwise.
            shadowView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));
        }
        if (titleView != null) {
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        if (subtitleView != null) {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (bodyView != null) {
            if (titleView != null) {
                // The body may use only the height left under the title: a 400 px tile with a 90
                // px title gives the body at most 310 px.
                bodyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height - titleView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child coordinates are relative to the tile, hence right - left and bottom - top.
        mediaView.layout(0, 0, right - left, bottom - top);

        if (shadowView != null) {
            if (isLarge) {
                shadowView.layout(0, 0, shadowView.getMeasuredWidth(), shadowView.getMeasuredHeight());
            } else {
                // For a 300 px tall tile, middleY is 150 and the half-height shadow covers 150 to
                // 300, the lower half.
                int middleY = (bottom - top) / 2;
                shadowView.layout(0, middleY, shadowView.getMeasuredWidth(), middleY + shadowView.getMeasuredHeight());
            }
        }
        int currentY = 0;
        if (titleView != null) {
            int start;
            int end;

            // RTL pushes the title against the right edge; LTR starts it at the tile's left
            // padding.
            if (FlipboardUtil.isRtlEnabled()) {
                start = getWidth() - titleView.getMeasuredWidth();
                end = getWidth();
            } else {
                start = getPaddingLeft();
                end = start + titleView.getMeasuredWidth();
            }

            titleView.layout(start, currentY, end, currentY + titleView.getMeasuredHeight());
            currentY += titleView.getMeasuredHeight();
        }

        if (subtitleView != null) {
            int start;
            int end;

            if (FlipboardUtil.isRtlEnabled()) {
                start = getWidth() - subtitleView.getMeasuredWidth();
                end = getWidth();
            } else {
                start = 0;
                end = subtitleView.getMeasuredWidth();
            }

            // The subtitle sits directly under the title. currentY is not advanced after it,
            // because the body is anchored to the bottom rather than stacked.
            subtitleView.layout(start, currentY, end, currentY + subtitleView.getMeasuredHeight());
        }

        if (bodyView != null) {
            int start;
            int end;

            if (FlipboardUtil.isRtlEnabled()) {
                start = getWidth() - bodyView.getMeasuredWidth();
                end = getWidth();
            } else {
                start = 0;
                end = bodyView.getMeasuredWidth();
            }
            // Pinned to the bottom edge, whatever height the title and subtitle take.
            bodyView.layout(start, (bottom - top) - bodyView.getMeasuredHeight(), end, bottom - top);
        }

        if (gradientOverlayView != null) {
            gradientOverlayView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible, int position) {
        this.position = position;
        this.visible = visible;
        // Entering range starts one load, bound to mediaView's lifetime, and only if the item has
        // an image URL. Repeated in-range calls do nothing while cleared is false.
        if (isInRange(visible, position)) {
            if (cleared) {
                cleared = false;
                if (feedItem != null && feedItem.getImageUrl() != null) {
                    Load.newLoader(getContext()).load(feedItem.getImage()).observeInto(mediaView)
                            .compose(BindTransformer.bindView(mediaView))
                            .subscribe(this);
                }
            }
        } else {
            if (!cleared) {
                cleared = true;
                // Checks that the reset runs on the UI thread, since it removes and adds child
                // views.
                FlipboardUtil.checkUiThread("TileView:doClear");
                // Discards the media view along with its image and puts a fresh one at index 0, so
                // it is again drawn beneath the other children; only the background drawable
                // carries over.
                Drawable bg = mediaView.getBackground();

                removeView(mediaView);

                mediaView = new FLMediaView(getContext());
                mediaView.setBackgroundDrawable(bg);
                addView(mediaView, 0);
            }
        }
    }

    private static boolean isInRange(boolean visible, int position) {
        // In range means within two of position 0 while visible, or exactly position 0 whether
        // visible or not: position 3 while visible is out of range, and position 0 while hidden is
        // in range.
        return (visible && position >= -2 && position <= 2) || position == 0;
    }
}
