/*
 * Adds drag-to-reorder to a ListView while editing is on. A touch that lands in the rightmost
 * tenth of the view picks up the row beneath it and shows a half-transparent bitmap copy of that
 * row in a separate window, which follows the finger. onTouchEvent drives the whole gesture:
 * ACTION_DOWN builds the floating image, ACTION_MOVE repositions it and starts or cancels a
 * repeating auto-scroll task near the edges, and every other action tears it down through stopDrag
 * and reports the start and drop positions to the DragListener. The drag fields are state shared
 * across these calls, and setEditing resets them.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.FlipboardManager;

import java.util.TimerTask;

public class EditableListView extends ListView {

    /**
     * Callbacks from the touch handling: onDragStarted when the floating image is built,
     * onDragEnded when stopDrag removes it, and onItemMoved at gesture end with the adapter
     * positions picked up and dropped at.
     */
    public interface DragListener {
        public void onDragStarted(Object item);

        public void onDragEnded(Object item);

        public void onItemMoved(int oldPos, int newPos);
    }

    /**
     * Floating copy of the dragged row, added directly to the WindowManager; non-null only between
     * a successful ACTION_DOWN and the next stopDrag.
     */
    ImageView dragImageView;
    View dragSourceView;
    /**
     * Distance from the grabbed row's top to the touch point, so the image stays under the finger
     * at the spot where it was grabbed.
     */
    int touchOffsetY;
    /**
     * Screen y minus view y at touch down; added to view coordinates to place the window-level
     * image in screen coordinates.
     */
    int rawOffsetY;
    DragListener dragListener;
    /**
     * Set when the gesture began in the handle strip; while it is false, touches fall through to
     * normal ListView handling.
     */
    boolean dragHandleTouched;
    /**
     * With the window x fixed at 0, this anchors the floating image to the right edge and top by
     * default.
     */
    public int dragGravity = Gravity.RIGHT | Gravity.TOP;
    int dragPosition;
    int dropPosition;
    /**
     * At most one task is scheduled, because a new one is created only while this is null.
     */
    TimerTask scrollTask;

    public boolean editing;

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context) {
        super(context);
        setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editing) {
            return super.onTouchEvent(ev);
        }

        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Only a touch starting on the right edge of a row begins a drag
        if (action == MotionEvent.ACTION_DOWN && x > getWidth() * 0.9) {
            // The flag stays set through the MOVE events until an ending action or a refused row
            // clears it.
            dragHandleTouched = true;
        }

        if (!dragHandleTouched) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            cancelScroll();
            dragPosition = pointToPosition(x, y);
            if (dragPosition != INVALID_POSITION) {
                Object item = getAdapter().getItem(dragPosition);
                // Items that are not ContentDrawerListItem can always be dragged;
                // ContentDrawerListItem rows only when canEdit() is true. Otherwise the flag is
                // cleared, so the rest of the gesture goes back to the list.
                if (!(item instanceof ContentDrawerListItem) || ((ContentDrawerListItem) item).canEdit()) {
                    View v = getChildAt(dragPosition - getFirstVisiblePosition());
                    touchOffsetY = y - v.getTop();
                    // Example: if the list's top sits 200px down the screen, a raw y of 500 and a
                    // view y of 300 give 200.
                    rawOffsetY = (int) ev.getRawY() - y;
                    int pos = dragPosition;
                    // pos is saved first. stopDrag then clears any image and cached source view
                    // left from an earlier gesture, so only one floating image is ever attached.
                    stopDrag();
                    dragSourceView = getChildAt(pos - getFirstVisiblePosition());
                    if (dragSourceView != null) {
                        // Create view image that will be moved around to show the drag
                        dragSourceView.setDrawingCacheEnabled(true);
                        // With a listener set, the position must still be inside the adapter
                        // before onDragStarted is called and the image is built.
                        if (dragListener == null || pos < getAdapter().getCount()) {
                            if (dragListener != null) {
                                dragListener.onDragStarted(getAdapter().getItem(pos));
                            }
                            Bitmap bm = dragSourceView.getDrawingCache();
                            WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
                            mWindowParams.gravity = dragGravity;
                            mWindowParams.alpha = 0.5f;
                            mWindowParams.x = 0;
                            // Uses the same formula as updateDragImagePosition, so the image
                            // starts exactly over the grabbed row.
                            mWindowParams.y = y - touchOffsetY + rawOffsetY;

                            mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            // Not focusable and not touchable, so the overlay window never takes
                            // the ongoing touch stream away from the list.
                            mWindowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                            mWindowParams.format = PixelFormat.TRANSLUCENT;
                            mWindowParams.windowAnimations = 0;

                            Context context = getContext();
                            ImageView v2 = new ImageView(context);
                            v2.setImageBitmap(bm);
                            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(v2, mWindowParams);

                            dragImageView = v2;
                        }
                    }
                    // Does nothing when no image was built, because updateDragImagePosition checks
                    // dragImageView.
                    updateDragImagePosition(y);
                } else {
                    dragHandleTouched = false;
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (dragImageView != null) {
                // These bound the image's top edge. getMinTopY and getMaxTopY read the image's
                // height, so they are only reached with a non-null image.
                int minTopVisibleY = getMinTopY();
                int maxTopVisibleY = getMaxTopY();

                // Finger above the upper limit: pin the image at the limit and start
                // auto-scrolling up if the list can. Example: with touchOffsetY 30 and minTop -40,
                // any y below -10 lands here.
                if (minTopVisibleY + touchOffsetY > y) {
                    updateDragImagePosition(minTopVisibleY + touchOffsetY);

                    if (scrollTask == null && canScrollUp()) {
                        // The timer fires every 20 ms on the shared timer, and each tick posts its
                        // scroll to the main thread, where list methods are called.
                        scrollTask = new TimerTask() {
                            @Override
                            public void run() {
                                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int topY = getMinTopY() + touchOffsetY;
                                        // Each tick asks to bring the previous position in at the
                                        // clamped top offset, animated over 60 ms.
                                        smoothScrollToPositionFromTop(getFirstVisiblePosition() - 1, topY, 60);
                                    }
                                });
                            }
                        };
                        FlipboardManager.sharedInstance.sharedTimer.schedule(scrollTask, 0, 20);
                    }
                } else if (maxTopVisibleY + touchOffsetY < y) {
                    updateDragImagePosition(touchOffsetY + maxTopVisibleY);

                    if (scrollTask == null && canScrollDown()) {
                        scrollTask = new TimerTask() {
                            @Override
                            public void run() {
                                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int topY = getMaxTopY() - getHeight() - touchOffsetY;
                                        smoothScrollToPositionFromTop(getFirstVisiblePosition() + 1, topY, 60);
                                    }
                                });
                            }
                        };
                        FlipboardManager.sharedInstance.sharedTimer.schedule(scrollTask, 0, 20);
                    }
                } else {
                    // Back inside the band: stop any auto-scroll and follow the finger directly.
                    cancelScroll();
                    updateDragImagePosition(y);
                }

            }
            break;

        // Every action other than DOWN and MOVE, such as UP or CANCEL, ends the gesture.
        default:
            cancelScroll();
            dragHandleTouched = false;
            stopDrag();
            // Looks up at x = 0, so only the finger's height decides the drop row.
            int pos = pointToPosition(0, y);
            if (pos == INVALID_POSITION && getChildCount() > 0) {
                // Only checked when at least one row is laid out.
                if (y <= Math.max(getVisibleTop(), getChildAt(0).getTop())) {
                    pos = getFirstVisiblePosition();
                } else if (y >= Math.min(getVisibleBottom(), getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom())) {
                    pos = getLastVisiblePosition();
                }
            }
            dropPosition = pos;
            // A drag that never started leaves dragPosition as the row under the touch, or its old
            // value.
            if (dragListener != null && dragPosition != INVALID_POSITION && dropPosition != INVALID_POSITION) {
                dragListener.onItemMoved(dragPosition, dropPosition);
            }
            break;
        }
        // Consumes every event while editing with the handle touched, so the list does not also
        // scroll or click.
        return true;
    }

    /**
     * Example: with y 300, touchOffsetY 30 and rawOffsetY 200, the window's top goes to 470 on
     * screen.
     */
    final void updateDragImagePosition(int y) {
        if (dragImageView != null) {
            WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
            mWindowParams.y = y - touchOffsetY + rawOffsetY;
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(dragImageView, mWindowParams);
        }
    }

    /**
     * Each half checks for null, so repeated calls are harmless once the image and the source view
     * are gone.
     */
    private void stopDrag() {
        if (dragImageView != null) {
            // onDragEnded is skipped if the recorded position is no longer inside the adapter.
            if (dragListener != null && dragPosition < getAdapter().getCount()) {
                dragListener.onDragEnded(getAdapter().getItem(dragPosition));
            }
            dragImageView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragImageView);
            // Drops the image view's reference to the drawing-cache bitmap before that cache is
            // destroyed below.
            dragImageView.setImageDrawable(null);
            dragImageView = null;
        }
        if (dragSourceView != null) {
            dragSourceView.destroyDrawingCache();
            dragSourceView.setDrawingCacheEnabled(false);
            dragSourceView = null;
        }
    }

    final void cancelScroll() {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
    }

    /**
     * True unless position 0 is first and its top is fully shown. Reads child 0, so it needs at
     * least one laid-out row.
     */
    final boolean canScrollUp() {
        return getFirstVisiblePosition() != 0 || getVisibleTop() > getChildAt(0).getTop();
    }

    /**
     * True unless the last item is visible and its bottom fits within the view's height.
     */
    final boolean canScrollDown() {
        return getLastVisiblePosition() != getCount() - 1 || getVisibleBottom() < getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
    }

    /**
     * The visible band is the whole view, from 0 to getHeight().
     */
    private int getVisibleTop() {
        return 0;
    }

    private int getVisibleBottom() {
        return getHeight();
    }

    /**
     * Lets the image rise half its height above the view's top, unless item 0 is showing, where it
     * stops at that row's top. Example: an 80px image gives -40, or 0 if row 0's top is 0.
     */
    int getMinTopY() {
        int y = getVisibleTop() - dragImageView.getHeight() / 2;
        if (getFirstVisiblePosition() == 0) {
            y = Math.max(y, getChildAt(0).getTop());
        }
        return y;
    }

    /**
     * Lets the image's top go down to half its height above the bottom, but not past the last
     * row's top once the last item is visible.
     */
    int getMaxTopY() {
        int y = getVisibleBottom() - dragImageView.getHeight() / 2;
        if (getLastVisiblePosition() == getCount() - 1) {
            y = Math.min(y, getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop());
        }
        return y;
    }

    /**
     * Only a real change resets things: it removes any floating image, stops scrolling, zeroes
     * positions and offsets, and rebinds all rows through invalidateViews.
     */
    public void setEditing(boolean editing) {
        if (editing != this.editing) {
            this.editing = editing;
            stopDrag();
            cancelScroll();
            dragImageView = null;
            dragHandleTouched = false;
            dragPosition = dropPosition = 0;
            touchOffsetY = rawOffsetY = 0;
            invalidateViews();
        }
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }
}
