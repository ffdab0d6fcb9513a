/*
 * Shows one section's cover tile in a table-of-contents grid and swaps in new cover tiles as the
 * section reports changes. While attached inside a TOCPage the container observes its Section:
 * NEW_TOC_ITEM leads through refreshTOCItem to setNextTile, which adds a hidden next TileView, and
 * onTileReady then either swaps it in at once or sets pendingFlip so updateTileWithFlip can run a
 * chained screenshot flip when the page is visible and idle. pageOffset and the section's
 * in-progress flag together decide whether the busy spinner shows. A long press starts a drag with
 * a copy built by createDragView, and setState scales the tile and shows a delete badge while the
 * grid is being edited. The nested MoreTileContainer is a fixed, non-draggable "see all" tile that
 * opens a content drawer category.
 */
package flipboard.gui.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipTransitionViewsRetakeScreenshotListener;
import flipboard.app.flipping.FlippingContainer;
import flipboard.app.flipping.TileFlip;
import flipboard.app.flipping.ViewScreenshotCreator;
import flipboard.gui.ContainerView;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.OnSamsungViewListener;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;
import flipboard.util.Callback;
import flipboard.util.FLAnimation;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a TileView and manages tile transitions.
 */
public class TileContainer extends ContainerView implements View.OnClickListener, FLViewIntf, DynamicGridLayout.DragCandidate, Observer<Section, Section.Message, Object>, FLAnimation.Scaleable {
    /**
     * Both loggers are shared with TOCPage.
     */
    private static Log log = TOCPage.log;
    private static Log hoverLog = TOCPage.hoverLog;

    protected Section section;
    protected TileView currentTile;
    protected TileView nextTile;
    protected ImageView deleteImage;
    protected FLBusyView busyView;
    protected FeedItem tocItem;
    TOCView tocView;
    boolean noPage;
    MotionEvent lastTouchEvent;
    /**
     * One listener is shared by every instance. A drag starts only when the manager is neither
     * moving nor touch-locked, no flips are running in the TOCView, and that TOCView has a drag
     * manager. The copy from createDragView(false) is placed over the pressed tile, shifted by the
     * manager's offsets, and added to the drag layer while still invisible. It is shown 20 ms
     * later, and editing starts at 100 ms.
     */
    private static View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(final View view) {
            FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
            if (!flipboardManager.isMoving() && !flipboardManager.isTouchLocked()) {
                FlipboardUtil.findAncestorOfType(view, TOCView.class, new Callback() {
                    @Override
                    public final void call(Object result) {
                        TOCView tocView = (TOCView) result;
                        if (tocView.getRunningFlips() == 0) {
                            View draggedView = view;
                            if (tocView.dragManager != null) {
                                // start dragging the long-pressed tile
                                DynamicGridLayout.DragManager manager = tocView.dragManager;
                                manager.draggedView = draggedView;
                                manager.dragView = ((DynamicGridLayout.DragCandidate) draggedView).createDragView(false);
                                manager.dragWidth = draggedView.getMeasuredWidth();
                                manager.dragHeight = draggedView.getMeasuredHeight();
                                manager.setDragging(true);
                                int left = draggedView.getLeft();
                                int top = draggedView.getTop();
                                manager.dragView.layout(left + manager.offsetX, top + manager.offsetY, draggedView.getRight() + manager.offsetX,
                                        draggedView.getBottom() + manager.offsetY);
                                // Kept hidden until the runnable posted with the 20 ms delay shows
                                // it, so it never appears before it is in place.
                                manager.dragView.setVisibility(INVISIBLE);
                                manager.dragLayer.addView(manager.dragView);
                                FlipboardManager.sharedInstance.postDelayed(20L, new DynamicGridLayoutShowDragViewRunnable(manager));
                                FlipboardManager.sharedInstance.postDelayed(100L, new DynamicGridLayoutStartEditingRunnable(manager, draggedView));
                            }
                        }
                    }
                });
            }
            // Returns true on every path, so the long press is consumed even when no drag was
            // started.
            return true;
        }
    };

    private OnSamsungViewListener spenHoverListener;

    /**
     * Changed only through setState, which also drives the scale animation and the delete badge's
     * visibility.
     */
    private DynamicGridLayout.State state = DynamicGridLayout.State.normal;

    /**
     * Passed to the next tile that createTile builds and then reset to -1 in setNextTile. Only the
     * first tile made after construction gets an index other than -1, and the drag copy inherits
     * the index from the source tile.
     */
    private int gradientIndex = -1;
    private int placeholderColor = Color.WHITE;
    private float scale = 1.0f;

    /**
     * Set when a ready next tile has to arrive by a flip rather than an instant swap. Both setting
     * and clearing use compareAndSet, so the main and background threads that call onTileReady,
     * processPendingTileFlip and updateTileWithFlip start at most one flip per pending tile.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();

    public Section getSection() {
        return section;
    }

    /**
     * Returns null when this container is not inside a TOCPage, for example when it is the drag
     * copy placed in the drag layer.
     */
    protected final TOCPage findTOCPage() {
        return AndroidUtil.findParent(this, TOCPage.class);
    }

    static User getUser() {
        return FlipboardManager.sharedInstance.currentUser;
    }

    /**
     * Caches only a found ancestor. A null result is looked up again on the next call.
     */
    protected final TOCView getTOCView() {
        if (tocView == null) {
            tocView = AndroidUtil.findParent(this, TOCView.class);
        }
        return tocView;
    }

    /** How many pages this tile is from the page on screen; MIN_VALUE outside a table of contents. */
    final int getPageOffset() {
        TOCPage page = findTOCPage();
        // Example: pageNumber 3 while the TOC shows view 2 gives 1. A result of 0 means the tile
        // is on the page on screen, which is the only case where updateBusyVisibility shows the
        // spinner.
        return page == null || getTOCView() == null ? Integer.MIN_VALUE : page.pageNumber - getTOCView().getCurrentViewIndex();
    }

    boolean shouldShowTitle() {
        return true;
    }

    protected boolean isDraggable() {
        return true;
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Besides invalidating itself, asks the parent to redraw the scaled bounds, widened up and
     * left by the badge size because the badge is laid out partly outside the tile. Example: a
     * 200x100 tile at (0,0) scaled to 1.1 gives newW 220 and newH 110 around centre (100,50), so
     * the parent redraws (-10-badgeW, -5-badgeH, 210, 105). While dragging, this happens only if
     * the parent is the TOCView itself.
     */
    @Override
    public void setScale(float scale) {
        this.scale = scale;
        View parent = (View) getParent();
        if (parent != null && (state != DynamicGridLayout.State.dragging || parent instanceof TOCView)) {
            int w = getWidth(), h = getHeight();
            int cX = getLeft() + w / 2, cY = getTop() + h / 2;
            int newW = (int) (w * this.scale + 0.5), newH = (int) (h * this.scale + 0.5);
            parent.invalidate(cX - newW / 2 - deleteImage.getWidth(), cY - newH / 2 - deleteImage.getHeight(), cX + newW / 2, cY + newH / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales about the centre. At exactly 1.0 no transform is applied.
        if (scale != 1.0f) {
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    @Override
    public String toString() {
        return Format.format("%s[%s: state=%s, scale=%s, pendingFlip=%s]", getClass().getName(), section.getDisplayTitle(),
                state, scale, pendingFlip.get());
    }

    /**
     * Copy constructor used by createDragView. It takes the section, plus the source's current
     * tile gradient, placeholder colour and feed item, so the copy draws the same cover. Because
     * tocItem is already set, initViews skips reading it from the section. The source must have a
     * current tile. Its state is applied without animation.
     */
    private TileContainer(Context context, TileContainer parent) {
        super(context);
        this.section = parent.section;
        this.gradientIndex = parent.currentTile.gradientIndex;
        this.placeholderColor = parent.currentTile.placeholderColor;

        FeedItem item = parent.currentTile.feedItem;
        this.tocItem = item;

        initViews();
        setState(parent.state, false);
    }

    /**
     * With tocItem still null, initViews takes the cover item from the section.
     */
    public TileContainer(Context context, Section section) {
        super(context);
        this.section = section;

        initViews();
    }

    @Override
    public final View createDragView(boolean enableTouch) {
        final TileContainer container = new TileContainer(getContext(), this);

        if (!enableTouch) {
            // prevent clicking through
            container.setOnClickListener(null);
            container.deleteImage.setOnClickListener(null);
        }

        return container;
    }

    @Override
    public boolean isDragEnabled() {
        return true;
    }

    /**
     * Does nothing if the state is unchanged. normal (and anything unmatched) scales to 1 and
     * hides the badge. editing scales to 0.97 and dragging to 1.1, and both show the badge and
     * raise it above the tiles. A non-animated change uses duration 0.
     */
    @Override
    public final void setState(DynamicGridLayout.State newState, boolean animate) {
        if (state != newState) {
            state = newState;
            int duration = animate ? 350 : 0;
            state = newState;
            switch (state) {
                case normal:
                default:
                    new FLAnimation.Scale(this, 1, duration);
                    deleteImage.setVisibility(GONE);
                    break;

                case editing:
                    new FLAnimation.Scale(this, 0.97f, duration);
                    deleteImage.setVisibility(VISIBLE);
                    deleteImage.bringToFront();
                    break;

                case dragging:
                    new FLAnimation.Scale(this, 1.1f, duration);
                    deleteImage.setVisibility(VISIBLE);
                    deleteImage.bringToFront();
                    break;
            }
        }
    }

    /**
     * Integer.MIN_VALUE when detached or hidden. It is set from getPageOffset on attach and from
     * onVisibilityChanged, and it is compared with 0 in updateBusyVisibility.
     */
    int pageOffset = Integer.MIN_VALUE;

    final void updateBusyVisibility() {
        int oldVisibility = busyView.getVisibility();
        // The spinner shows only on the page on screen and only while a next tile waits or the
        // section is loading. Example: pageOffset 1 stays invisible even while loading. The view
        // is touched only when its visibility actually changes.
        int newVisibility = pageOffset == 0 && (nextTile != null || section.inProgress.get()) ? View.VISIBLE : View.INVISIBLE;
        if (oldVisibility != newVisibility) {
            busyView.setVisibility(newVisibility);
        }
    }

    /**
     * Order matters. tocItem must be set before setNextTile creates the first tile, and busyView
     * must exist first because setNextTile calls updateBusyVisibility. deleteImage is created
     * after setNextTile, which is why setNextTile null-checks it.
     */
    private void initViews() {
        // don't clip children drawn outside the bounds
        setClipChildren(false);
        // don't throw away drawing for the onDraw override
        setWillNotDraw(false);

        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.selectable_background_flipboard, null));

        if (tocItem == null) {
            getCurrentTOCItem();
        }

        busyView = new FLBusyView(getContext());
        busyView.setIndeterminate(true);
        busyView.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.createColorFilter(Color.WHITE));
        busyView.setVisibility(INVISIBLE);

        // With no current tile yet, this also calls onTileReady, which posts the swap that makes
        // this first tile current on the main thread.
        setNextTile();

        if (isDragEnabled()) {
            setOnLongClickListener(longClickListener);

            deleteImage = new ImageView(getContext());
            // Pads only the right and bottom edges. onMeasure adds the same padding to the
            // drawable's intrinsic size.
            int deletePadding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_delete_image_padding);
            deleteImage.setPadding(deleteImage.getPaddingLeft(), deleteImage.getPaddingTop(), deletePadding, deletePadding);
            deleteImage.setImageResource(R.drawable.toc_delete);
            ViewGroup.LayoutParams deleteImageLayoutParams = new FrameLayout.LayoutParams(deleteImage.getDrawable().getIntrinsicWidth(), deleteImage.getDrawable().getIntrinsicHeight());
            deleteImage.setLayoutParams(deleteImageLayoutParams);
            // In edit mode a tap on the badge removes the section from the user. If the section's
            // remote id matches one of the user's accounts, it then offers to log out of that
            // service. Outside edit mode the badge opens the section like a normal tile tap.
            // Nothing happens while the manager is moving.
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!FlipboardManager.sharedInstance.isMoving()) {
                        if (getTOCView().isEditing()) {
                            // The section is removed before the dialog appears, so Cancel only
                            // keeps the account logged in and does not restore the section.
                            getUser().removeSection(section, true, true, null);
                            Account account = FlipboardManager.sharedInstance.currentUser.getAccount(section.sectionData.remoteid);
                            if (account != null) {
                                FLAlertDialog.Builder builder = new FLAlertDialog.Builder(getContext())
                                        .setTitle(getContext().getString(R.string.remove_account_title_dialog))
                                        .setMessage(Format.format(getContext().getString(R.string.remove_account_message_dialog), FlipboardManager.sharedInstance.getConfigService(String.valueOf(account.getService())).getName()));
                                builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((FlipboardActivity) getContext()).dismissDialogSafely(dialog);
                                    }
                                });
                                builder.setPositiveButton(R.string.remove_key, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FlipboardManager.sharedInstance.logoutService(section.sectionData.remoteid);
                                        ((FlipboardActivity) getContext()).dismissDialogSafely(dialog);
                                    }
                                });
                                ((FlipboardActivity) getContext()).showDialogSafely(builder);
                            }
                        }
                        else {
                            ActivityUtil.openSection(getContext(), section, "toc");
                        }
                    }
                }
            });
            // Stays hidden until setState switches to editing or dragging.
            deleteImage.setVisibility(GONE);
            addView(deleteImage);
        }

        // Added last so it sits above the first tile and the badge. Later calls to setNextTile
        // bring it and the badge back to the front.
        addView(busyView);
        setOnClickListener(this);
    }

    void getCurrentTOCItem() {
        tocItem = section.tocItem;
    }

    /**
     * Stores the event so that onClick, which gets no coordinates, can tell where the tap landed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        lastTouchEvent = motionEvent;
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * In edit mode a tap inside the badge's width and height, measured from this view's top-left
     * corner, is sent to the badge. Any other tap leaves edit mode. Example: a 40x40 badge takes a
     * tap at (30,10) as a delete and a tap at (50,10) as a stop-editing. Outside edit mode the tap
     * opens the section unless the manager is moving.
     */
    @Override
    public void onClick(View view) {
        TOCView tocView = getTOCView();
        if (tocView != null) {
            if (tocView.isEditing()) {
                int x = (int) lastTouchEvent.getX();
                int y = (int) lastTouchEvent.getY();
                if (deleteImage == null || x >= deleteImage.getWidth() || y >= deleteImage.getHeight()) {
                    tocView.stopEditing();
                }
                else {
                    deleteImage.performClick();
                }
            }
            else {
                // open the section
                if (!FlipboardManager.sharedInstance.isMoving()) {
                    ActivityUtil.openSection(getContext(), section, "toc");
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentTile != null) {
            currentTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (nextTile != null) {
            nextTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The badge is measured exactly to its drawable size plus the right and bottom padding.
        if (deleteImage != null) {
            Drawable deleteImageDrawable = deleteImage.getDrawable();
            int deletePadding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_delete_image_padding);
            int w = deleteImageDrawable.getIntrinsicWidth() + deletePadding, h = deleteImageDrawable.getIntrinsicHeight() + deletePadding;
            deleteImage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        if (busyView != null) {
            // The spinner is a fixed square the size of a header button.
            int size = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.headerview_button_size), MeasureSpec.EXACTLY);
            busyView.measure(size, size);
        }
        // Takes the spec sizes as given, whatever their mode, so the grid alone decides the tile
        // size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (currentTile != null) {
            // Both tiles fill the container and are stacked at the same place, so the next tile
            // can be swapped or flipped over the current one.
            currentTile.layout(0, 0, r - l, b - t);
        }
        if (nextTile != null) {
            nextTile.layout(0, 0, r - l, b - t);
        }
        if (deleteImage != null) {
            int w = deleteImage.getMeasuredWidth(), h = deleteImage.getMeasuredHeight();
            float deleteRelativeWidth = 0.029999971f;
            // Offsets the badge up and left by a fraction of the tile size. Example: for 200x100,
            // dx = (int)(200 * 0.029999971 / 2) = 2 and dy = 1, so the badge spans (-2,-1) to
            // (w-2,h-1). It stays visible because of setClipChildren(false).
            int dx = (int) (getMeasuredWidth() * deleteRelativeWidth / 2), dy = (int) (getMeasuredHeight() * deleteRelativeWidth / 2);
            deleteImage.layout(-dx, -dy, w - dx, h - dy);
        }
        if (busyView != null) {
            int buttonWidth = busyView.getMeasuredWidth(), buttonHeight = busyView.getMeasuredHeight();

            int xMargin = 10;
            int yMargin = 10;
            // Places the spinner 10 px in from the bottom-right corner. Example: in a 200x100
            // container with a 40 px spinner it lies at (150,50)-(190,90).
            int x = (r - l) - (buttonWidth + xMargin);
            int y = (b - t) - (buttonHeight + yMargin);
            busyView.layout(x, y, x + buttonWidth, y + buttonHeight);
        }
    }

    public void setSPenHoverListener(OnSamsungViewListener onSPenHoverListener) {
        spenHoverListener = onSPenHoverListener;
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        hoverLog.debug(" Tile Container send hover Changed event at Section - " + section.getDisplayTitle());
        // Handle hover changed event only if a tile is shown.
        TileView current = getCurrentTile();
        // Hover enter and exit go to the listener only while a current tile exists and a listener
        // is set. Otherwise only the debug log line is written.
        if (current != null) {
            if (hovered) {
                if (spenHoverListener != null) {
                    hoverLog.debug(" Tile Container send hover ENTER event at Section - " + section.getDisplayTitle());
                    spenHoverListener.onHoverEnter(this);
                }
            }
            else {
                if (spenHoverListener != null) {
                    hoverLog.debug(" Tile Container send hover exit event at Section " + section.getDisplayTitle());
                    spenHoverListener.onHoverExit(this);
                }
            }
        }
    }

    @Override
    public void onNotify(Section section, Section.Message message, Object value) {
        switch (message) {
            case IN_PROGRESS: {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyVisibility();
                        currentTile.onSectionUpdating();
                    }
                });
                break;
            }

            case NEW_TOC_ITEM: {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTOCItem();
                    }
                });
                break;
            }

            case END_UPDATE: {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyVisibility();
                    }
                });
                break;
            }

            default:
                break;
        }
    }

    /**
     * Compares the old and new items by identity. The same object does nothing, and a new object
     * starts a replacement tile through setNextTile. A null item clears the current tile in place,
     * so a current tile must exist at that point.
     */
    final void refreshTOCItem() {
        FeedItem oldItem = tocItem;
        getCurrentTOCItem();

        if (tocItem == null) {
            // no cover item to show, so normally just set to nothing
            currentTile.clearItem();
        }
        else {
            if (oldItem != tocItem) {
                // create new bg tile to fade/pop into foreground
                setNextTile();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A detached container misses section messages, so on attach it recomputes pageOffset and
        // then, inside a page, subscribes and reloads the cover and spinner. noPage records
        // whether the subscription happened, so that detaching removes only an observer that was
        // added.
        pageOffset = getPageOffset();
        noPage = findTOCPage() == null;
        if (!noPage) {
            section.addObserver(this);
            refreshTOCItem();
            updateBusyVisibility();
        }
    }

    @Override
    public final void onVisibilityChanged(boolean enabled, int pageOffset) {
        // A disabled page gets Integer.MIN_VALUE, which hides the spinner.
        this.pageOffset = enabled ? pageOffset : Integer.MIN_VALUE;
        updateBusyVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!noPage) {
            section.removeObserver(this);
        }

        // Resets the offset so the spinner can't show before the next attach recomputes it.
        this.pageOffset = Integer.MIN_VALUE;
    }

    /**
     * Ignores any tile that is no longer the pending next tile. It swaps at once if nothing is
     * shown yet, if the current tile has no item, or if the page has a latest section preview.
     * Otherwise it marks a pending flip, and only the caller that sets the flag calls
     * updateTileWithFlip.
     */
    public final void onTileReady(final TileView tile) {
        if (tile == nextTile) {
            TOCPage page = findTOCPage();
            boolean hasPreview = page != null && page.getLatestSectionPreview() != null;
            if (currentTile == null || currentTile.feedItem == null || hasPreview) {
                // no current image, so don't allow the flip animation
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the posted runnable because setNextTile may have
                        // replaced nextTile between the post and the run.
                        if (nextTile == tile) {
                            nextTile.setVisibility(VISIBLE);
                            if (currentTile != null) {
                                removeView(currentTile);
                            }
                            currentTile = nextTile;
                            nextTile = null;
                            updateBusyVisibility();
                        }
                    }
                });
            }
            else {
                // If updateTileWithFlip refuses to flip now, the flag stays set for
                // processPendingTileFlip to retry.
                if (pendingFlip.compareAndSet(false, true)) {
                    updateTileWithFlip();
                }
            }
        }
    }

    /**
     * Runs only while a flip is pending and the TOC is not being edited. It then calls
     * updateTileWithFlip from the background handler after 350 ms, which posts the view work to
     * the main thread again. A TOCView ancestor is required here, and a TOCPage is also required
     * whenever logging is enabled.
     */
    final void processPendingTileFlip() {
        boolean pendingFlip = this.pendingFlip.get();
        if (pendingFlip && !getTOCView().isEditing()) {
            if (log.enabled) {
                TOCPage page = findTOCPage();
                log.debug("Calling processPendingTileFlip, pendingFlip: %s, page %s, visible %s", pendingFlip, page.pageNumber, FlipTransitionViews.isPageVisible(page));
            }
            FlipboardManager.sharedInstance.postToBackgroundHandler(350, new Runnable() {
                @Override
                public void run() {
                    updateTileWithFlip();
                }
            });
        }
    }

    /**
     * A flip may start only when the page is visible, a TOCView exists, editing is off and no
     * other flips are running. If any condition fails, pendingFlip stays set and nothing else
     * changes.
     */
    final void updateTileWithFlip() {
        boolean canFlip = false;
        TOCPage page = findTOCPage();
        if (page != null && FlipTransitionViews.isPageVisible(page)) {
            TOCView tocView = getTOCView();
            if (tocView == null) {
                // do not flip w/o a TOC
            }
            else if (tocView.isEditing()) {
                // do not flip if selection mode is on
            }
            else if (tocView.getRunningFlips() > 0) {
                // do not flip too much at once
            }
            else {
                canFlip = true;
            }
        }

        if (canFlip) {
            if (pendingFlip.compareAndSet(true, false)) {
                // Captures both tiles before posting, so the runnable swaps exactly these tiles
                // even if the fields change before it runs.
                final TileView previous = currentTile;
                final TileView next = nextTile;
                if (next != null) {
                    FlipboardManager manager = FlipboardManager.sharedInstance;
                    manager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fields switch at once, but the old tile stays in the hierarchy,
                            // and the new one stays invisible, until showNext runs.
                            currentTile = next;
                            nextTile = null;
                            updateBusyVisibility();
                            FlipTransitionViews flipTransitionViews = getTOCView();
                            if (flipTransitionViews != null && findTOCPage() != null) {
                                FlippingContainer flipPage = (FlippingContainer) findTOCPage().getParent();
                                View newView = next;
                                View oldView = previous;
                                // Finishes the swap by revealing the new tile and removing the old
                                // one. It runs after the flip animation, or right away when no
                                // flip is possible.
                                Runnable showNext = new Runnable() {
                                    @Override
                                    public void run() {
                                        next.setVisibility(VISIBLE);
                                        if (previous != null) {
                                            removeView(previous);
                                        }
                                    }
                                };
                                if (flipPage != null && flipPage.flippingEnabled && newView != null && oldView != null) {
                                    // The renderer is locked while the two flips are built and
                                    // queued, and unlocked only after the render request.
                                    flipTransitionViews.flipRenderer.lock("updateTileWithFlip");
                                    // new view doesn't get sized or layed out unless on screen
                                    if (newView.getWidth() <= 0 || newView.getHeight() <= 0) {
                                        newView.measure(View.MeasureSpec.makeMeasureSpec(oldView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oldView.getHeight(), View.MeasureSpec.EXACTLY));
                                        newView.layout(0, 0, newView.getMeasuredWidth(), newView.getMeasuredHeight());
                                    }
                                    int[] p = AndroidUtil.getLocationOnScreen(oldView);
                                    int w = oldView.getWidth();
                                    int h = oldView.getHeight();
                                    // Two flips share the old tile's screen position and size: one
                                    // shows the old screenshot and the other the inverted new
                                    // screenshot, and they are linked both ways as a chain.
                                    TileFlip oldFlip = new TileFlip(flipTransitionViews, flipTransitionViews.flipRenderer, flipPage);
                                    oldFlip.setup(true, w, h, flipTransitionViews.containerWidth, flipTransitionViews.containerHeight, p[0], p[1]);
                                    oldFlip.setScreenshot(ViewScreenshotCreator.create(flipTransitionViews.getContext(), flipTransitionViews.screenshotMode).takeScreenshot(oldView));
                                    TileFlip newFlip = new TileFlip(flipTransitionViews, flipTransitionViews.flipRenderer, flipPage);
                                    newFlip.setup(true, w, h, flipTransitionViews.containerWidth, flipTransitionViews.containerHeight, p[0], p[1]);
                                    newFlip.setScreenshot(ViewScreenshotCreator.create(flipTransitionViews.getContext(), flipTransitionViews.screenshotMode).takeScreenshot(newView));
                                    newFlip.invert();
                                    newFlip.previousFlip = oldFlip;
                                    newFlip.chained = true;
                                    oldFlip.nextFlip = newFlip;
                                    // The new tile's screenshot is taken again when that view next
                                    // draws, because it may change after this first capture.
                                    newView.getViewTreeObserver().addOnPreDrawListener(new FlipTransitionViewsRetakeScreenshotListener(flipTransitionViews, newFlip, newView));
                                    flipTransitionViews.flipRenderer.addFlip(newFlip);
                                    flipTransitionViews.flipRenderer.addFlip(oldFlip);
                                    flipTransitionViews.flipRenderer.runWhenDone(showNext);
                                    // Setting the new flip to position 0 and requesting a GL
                                    // render starts the animation.
                                    newFlip.setPosition(0.0f);
                                    flipTransitionViews.flipRenderer.glSurfaceView.requestRender();
                                    flipTransitionViews.flipRenderer.unlock();
                                }
                                else {
                                    AndroidUtil.runOnUiThread(showNext);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The flag is true when a current tile already exists, so only the first tile is built as not
     * backgrounded.
     */
    protected TileView createTile(boolean isBackgrounded) {
        return new TileView(this, gradientIndex, placeholderColor, isBackgrounded);
    }

    /**
     * Must run on the UI thread. It adds the new tile hidden, keeps the spinner and badge on top,
     * and discards any next tile still waiting without ever showing it.
     */
    private void setNextTile() {
        FlipboardUtil.checkUiThread("TileContainer:setNextTile");
        TileView newTile = createTile(currentTile != null);
        gradientIndex = -1;

        newTile.setVisibility(INVISIBLE);
        addView(newTile);
        if (busyView != null) {
            busyView.bringToFront();
        }
        if (deleteImage != null) {
            deleteImage.bringToFront();
        }
        if (nextTile != null) {
            removeView(nextTile);
        }
        nextTile = newTile;

        updateBusyVisibility();

        // show at once if there is no current item
        if ((currentTile == null || currentTile.feedItem == null)) {
            onTileReady(newTile);
        }
    }

    public View getDeleteImage() {
        return deleteImage;
    }

    public TileView getCurrentTile() {
        return currentTile;
    }

    /**
     * A fixed "see all" tile at the end of the grid. It has no delete badge, cannot be dragged
     * (createDragView gives null), and on a state change only scales.
     */
    public static class MoreTileContainer extends FrameLayout implements DynamicGridLayout.DragCandidate, FLAnimation.Scaleable {
        /**
         * A dark tile with a centred label and a gloss layer on top. A click either leaves edit
         * mode or opens a content drawer category.
         */
        public static class MoreTile extends FLRelativeLayout implements View.OnClickListener {
            protected FLStaticTextView label;
            private int count;

            public MoreTile(Context context) {
                super(context);

                // since this is only used in the FrameLayout of
                // MoreTileContainer, pass in MATCH_PARENT for both values.
                setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                setBackgroundColor(getResources().getColor(R.color.dark_gray46));

                label = new FLStaticTextView(context, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(CENTER_VERTICAL);
                label.setLayoutParams(params);
                // The label text is 2 dp smaller than the small text size.
                label.setStyleAndSize(Typeface.NORMAL, getResources().getDimensionPixelSize(R.dimen.text_size_small) - AndroidUtil.dpToPx(2, context));
                label.setTextColor(getResources().getColor(R.color.gray220));
                label.setId(1);
                label.setPadding(0, 0, 10, 0);
                addView(label);

                View glass = new View(context);
                glass.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                glass.setBackgroundResource(R.drawable.tile_gloss);
                addView(glass);

                setOnClickListener(this);
            }

            /**
             * Requests layout because the label text is chosen in onMeasure, not here.
             */
            void setCount(int count) {
                this.count = count;
                requestLayout();
            }

            @Override
            public void onClick(View view) {
                if (!FlipboardManager.sharedInstance.isMoving()) {
                    TOCView tocView = AndroidUtil.findParent(this, TOCView.class);
                    // While editing, the tap only ends edit mode and never opens the drawer.
                    if (tocView != null && tocView.isEditing()) { // leave editing mode instead of opening the drawer
                        tocView.stopEditing();
                    }
                    else {
                        String categoryId = null;
                        // A positive count opens the TOC category. Zero or a negative count opens
                        // favourites.
                        if (this.count > 0) {
                            categoryId = "content_drawer_category_toc";
                        }
                        else {
                            categoryId = "content_drawer_category_favorites";
                        }
                        ContentDrawerTabletActivity.openCategory((Activity) getContext(), categoryId);
                    }
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Sets the text during measure so it always matches the latest count. Example:
                // count 5 formats see_all_gallery_thumb with 5, and count 0 uses the
                // recent-activity string.
                if (this.count > 0) {
                    label.setText(Format.format(getResources().getString(R.string.see_all_gallery_thumb), count));
                }
                else {
                    label.setText(getResources().getString(R.string.see_all_recent_acativity));
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        }

        private MoreTile moreTile;
        private float scale = 1.0f;
        DynamicGridLayout.State state = DynamicGridLayout.State.normal;

        @Override
        public float getScale() {
            return scale;
        }

        @Override
        public void setScale(float scale) {
            // Unlike TileContainer, only this view is invalidated, because nothing is drawn
            // outside its bounds.
            this.scale = scale;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (scale != 1.0f) {
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
            }
            super.onDraw(canvas);
        }

        public MoreTileContainer(Context context) {
            super(context);

            moreTile = new MoreTile(context);
            addView(moreTile);
            setWillNotDraw(false);
        }

        public void setCount(int count) {
            this.moreTile.setCount(count);
        }

        @Override
        public final View createDragView(boolean onClickHandler) {
            return null;
        }

        @Override
        public final boolean isDragEnabled() {
            return false;
        }

        /**
         * dragging has no case of its own, so it falls to default and scales to 1. editing scales
         * to 0.97.
         */
        @Override
        public final void setState(DynamicGridLayout.State newState, boolean animate) {
            if (state != newState) {
                state = newState;
                int duration = animate ? 350 : 0;
                state = newState;
                switch (state) {
                    case normal:
                    default:
                        new FLAnimation.Scale(this, 1, duration);
                        break;

                    case editing:
                        new FLAnimation.Scale(this, 0.97f, duration);
                        break;
                }
            }
        }

    }
}
