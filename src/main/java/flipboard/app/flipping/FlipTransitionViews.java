package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import flipboard.toolbox.rx.RxBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's flipping view: holds pages (each in a FlippingContainer), shows one at a time and
 * flips to the next or previous one when the page is dragged past the cancel distance or
 * flipNext is called. A child with pages of its own is flipped through those first. Every flip
 * posts FLIP_STARTED, FLIP_WILL_COMPLETE (the new page is on screen), FLIP_FINISHED and, once no
 * flip runs, FLIPS_IDLE. Flips of pages that allow it are animated by flipRenderer from
 * screenshots of the two pages.
 */
public class FlipTransitionViews extends FrameLayout {
    /** How flips look on this device: vertical flips (up and down), and animated flips. */
    public static class FlipParams {
        final boolean vertical;
        final boolean flippingEnabled;

        public FlipParams(boolean vertical, boolean flippingEnabled) {
            this.vertical = vertical;
            this.flippingEnabled = flippingEnabled;
        }
    }

    public final RxBus<FlipUtil.FlipEvent, FlipUtil.Message> flipEvents = new RxBus<>();
    /** Flips done so far */
    public int flipCount;
    public final FlipRenderer flipRenderer;
    public int containerWidth;
    public int containerHeight;
    /** The background screenshots of pages are drawn over */
    public final int screenshotMode = Color.WHITE;
    /** Tablets flip sideways. */
    protected boolean tabletMode;
    protected final int defaultCancelDistance;

    private final FlipParams params;
    private final List<FlippingContainer> pages = new ArrayList<>();
    private int currentIndex;
    private int runningFlips;
    private boolean shouldHaveFlipToRefresh = true;
    private boolean active = true;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;

    public FlipTransitionViews(Context context, FlipParams params) {
        super(context);
        this.params = params;
        flipRenderer = new FlipRenderer(context);
        addView(flipRenderer.glSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        defaultCancelDistance = (int) (40 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ViewScreenshotCreator.maxBitmaps = Math.max(ViewScreenshotCreator.maxBitmaps, getDesiredNumberOfTextures());
    }

    /**
     * Adds child as the page at index (-1: after the last one); the page on screen stays on
     * screen. childParams lay the child out in its container, filling it when null.
     */
    public void addPage(int index, FlippableChild child, ViewGroup.LayoutParams childParams) {
        FlippingContainer container = new FlippingContainer(getContext(), child, params.flippingEnabled, childParams);
        if (index < 0 || index > pages.size()) {
            index = pages.size();
        }
        if (index <= currentIndex && !pages.isEmpty()) {
            currentIndex++;
        }
        pages.add(index, container);
        addView(container, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updatePages();
    }

    public void appendPage(View view) {
        addPage(-1, new FlippableChildWrapper(view), null);
    }

    /** Removing the page on screen shows the one after it, or the one before when it was last. */
    public void removePageAt(int index) {
        FlippingContainer removed = pages.remove(index);
        removeView(removed);
        FlipUtil.setFlipState(removed, false, removed.notifiedOffset);
        if (index < currentIndex || currentIndex >= pages.size()) {
            currentIndex = Math.max(0, currentIndex - 1);
        }
        updatePages();
    }

    public void removePageView(View view) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getChild() == view) {
                removePageAt(i);
                return;
            }
        }
    }

    public View getPageView(int index) {
        return pages.get(index).getChild();
    }

    public FlippingContainer getCurrentView() {
        return pages.isEmpty() ? null : pages.get(currentIndex);
    }

    public int getCurrentViewIndex() {
        return currentIndex;
    }

    /** Shows the page at index at once, without a flip (e.g. the page a restarted screen was on). */
    public void setCurrentViewIndex(int index) {
        currentIndex = Math.max(0, Math.min(index, pages.size() - 1));
        updatePages();
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    public List<FlippingContainer> getFlippableViews() {
        return new ArrayList<>(pages);
    }

    public int getRunningFlips() {
        return runningFlips;
    }

    public boolean isFlipping() {
        return runningFlips > 0 || dragging;
    }

    /** The page as it is drawn while flipping; release it with ViewScreenshotCreator.releaseBitmap. */
    public FlippingBitmap getPageBitmap(int index) {
        return ViewScreenshotCreator.create(getContext(), screenshotMode).takeScreenshot(pages.get(index));
    }

    public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
        this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh;
    }

    /** Whether page (a page's view) is the one on screen in its FlipTransitionViews. */
    public static boolean isPageVisible(View page) {
        ViewParent container = page.getParent();
        return container instanceof FlippingContainer && container.getParent() instanceof FlipTransitionViews
                && ((FlipTransitionViews) container.getParent()).getCurrentView() == container;
    }

    /** Lays out and draws the page on screen again after its content changed. */
    public void updateCurrentView() {
        FlippingContainer current = getCurrentView();
        if (current != null) {
            current.requestLayout();
            current.invalidate();
        }
    }

    public void flipNext() {
        flip(1);
    }

    /** Called when the first page is flipped back and canOverflip allows it: flip to refresh. */
    protected void onOverflip() {
    }

    /** How many page screenshots this view wants at hand for flipping. */
    protected int getDesiredNumberOfTextures() {
        return 6;
    }

    protected boolean canOverflip() {
        return shouldHaveFlipToRefresh;
    }

    /** A drag shorter than this (in pixels) does not flip. */
    protected int getCancelDistance() {
        return defaultCancelDistance;
    }

    /** Whether the pages of a child are flipped through one by one. */
    protected boolean isPagingEnabled() {
        return true;
    }

    void setActive(boolean active) {
        this.active = active;
        updatePages();
    }

    /** Shows the current page, and tells each page its offset from it when that changed. */
    private void updatePages() {
        for (int i = 0; i < pages.size(); i++) {
            FlippingContainer container = pages.get(i);
            container.currentIndex = i;
            container.setVisibility(i == currentIndex ? VISIBLE : INVISIBLE);
            int offset = i - currentIndex;
            if (container.notifiedOffset != offset || container.notifiedActive != active) {
                container.notifiedOffset = offset;
                container.notifiedActive = active;
                FlipUtil.setFlipState(container, active, offset);
            }
        }
    }

    /**
     * Flips one page forward (delta 1) or back (-1). Returns false when there is no page to flip
     * to.
     */
    private boolean flip(final int delta) {
        if (pages.isEmpty()) {
            return false;
        }
        FlippingContainer from = pages.get(currentIndex);
        FlippableChild child = from.flippableChild;
        int childPage = child.getCurrentPage() + delta;
        boolean inChild = isPagingEnabled() && childPage >= 0 && childPage < child.getPageCount();
        int index = currentIndex + delta;
        if (!inChild && (index < 0 || index >= pages.size())) {
            return false;
        }
        final FlipUtil.Direction direction = delta > 0 ? FlipUtil.Direction.NEXT : FlipUtil.Direction.PREVIOUS;
        runningFlips++;
        post(FlipUtil.Message.FLIP_STARTED, direction, delta);
        FlipUtil.observers.notifyObservers(FlipUtil.FlippingMessages.flipStarted, null);
        boolean animate = from.flippingEnabled && getWidth() > 0 && getHeight() > 0;
        FlippingBitmap before = animate ? ViewScreenshotCreator.create(getContext(), screenshotMode).takeScreenshot(from) : null;
        if (inChild) {
            child.setNextViewIndex(childPage);
            child.setCurrentPage(childPage);
        } else {
            currentIndex = index;
            updatePages();
        }
        flipCount++;
        post(FlipUtil.Message.FLIP_WILL_COMPLETE, direction, delta);
        Runnable finished = () -> {
            post(FlipUtil.Message.FLIP_FINISHED, direction, delta);
            runningFlips--;
            if (runningFlips == 0) {
                post(FlipUtil.Message.FLIPS_IDLE, direction, delta);
                FlipUtil.observers.notifyObservers(FlipUtil.FlippingMessages.flipFinished, null);
            }
        };
        if (animate) {
            // The old page turns away, then the new one turns in
            FlippingContainer to = pages.get(currentIndex);
            int[] location = new int[2];
            getLocationOnScreen(location);
            boolean vertical = isVertical();
            TileFlip out = new TileFlip(this, flipRenderer, to);
            out.setup(vertical, getWidth(), getHeight(), containerWidth, containerHeight, location[0], location[1]);
            out.setScreenshot(before);
            TileFlip in = new TileFlip(this, flipRenderer, to);
            in.setup(vertical, getWidth(), getHeight(), containerWidth, containerHeight, location[0], location[1]);
            in.setScreenshot(ViewScreenshotCreator.create(getContext(), screenshotMode).takeScreenshot(to));
            in.invert();
            in.previousFlip = out;
            in.chained = true;
            out.nextFlip = in;
            flipRenderer.lock("flip");
            flipRenderer.addFlip(in);
            flipRenderer.addFlip(out);
            flipRenderer.unlock();
            flipRenderer.runWhenDone(finished);
            flipRenderer.glSurfaceView.requestRender();
        } else {
            finished.run();
        }
        return true;
    }

    private void post(FlipUtil.Message message, FlipUtil.Direction direction, int delta) {
        FlipUtil.FlipEvent event = new FlipUtil.FlipEvent(message, direction, currentIndex, delta, getCurrentView());
        flipEvents.post(event);
        FlipUtil.flipBus.post(event);
    }

    private boolean isVertical() {
        return params.vertical && !tabletMode;
    }

    /** Follows a drag and returns how far it went along the flip direction. */
    private float track(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        float along = isVertical() ? dy : dx;
        float across = isVertical() ? dx : dy;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (!dragging && Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
            dragging = true;
        }
        return along;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    /**
     * Dragging toward the start (up, or left) flips to the next page. Past the last page the
     * owner is asked to load more; before the first one the view may flip to refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float along = track(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && dragging && Math.abs(along) > getCancelDistance()) {
            int delta = along < 0 ? 1 : -1;
            if (!flip(delta)) {
                if (delta > 0) {
                    post(FlipUtil.Message.FLIP_NEXT_TO_LOAD_MORE, FlipUtil.Direction.NEXT, 0);
                } else if (canOverflip()) {
                    onOverflip();
                }
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        containerWidth = w;
        containerHeight = h;
    }
}
