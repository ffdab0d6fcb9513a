// Stand-in for the DynamicGrid library (org.askerov.dynamicgrid), written from its callers: a
// GridView whose cells can be dragged to a new place. startDragAtPosition lifts the cell under the
// finger into a floating copy that follows it; when the copy's centre is over another cell that the
// BaseDynamicGridAdapter lets move, the adapter reorders its items. Lifting the finger drops the
// cell and tells the drop listener. editMode is the caller's edit (drag) mode flag and
// editModeEnabled says whether dragging is allowed at all.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class DynamicGridView extends GridView {
    public interface OnDragListener {
        void onDragStarted();
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    public boolean editMode;
    public boolean editModeEnabled = true;
    private OnDragListener onDragListener;
    private OnDropListener onDropListener;
    private BitmapDrawable hoverCell;
    private Rect hoverOrigin;
    private long mobileItemId = INVALID_ROW_ID;
    private boolean restoreCells;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    public void setOnDropListener(OnDropListener onDropListener) {
        this.onDropListener = onDropListener;
    }

    /** Lifts the cell at this adapter position so it follows the finger that is down. */
    public void startDragAtPosition(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null) {
            return;
        }
        mobileItemId = getAdapter().getItemId(position);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverOrigin = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
        hoverCell.setBounds(hoverOrigin);
        downX = lastX;
        downY = lastY;
        cell.setAlpha(0);
        if (onDragListener != null) {
            onDragListener.onDragStarted();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX;
                downY = lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (hoverCell != null) {
                    Rect bounds = new Rect(hoverOrigin);
                    bounds.offset(lastX - downX, lastY - downY);
                    hoverCell.setBounds(bounds);
                    moveIfOverOtherCell(bounds.centerX(), bounds.centerY());
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (hoverCell != null) {
                    hoverCell = null;
                    mobileItemId = INVALID_ROW_ID;
                    restoreCells = true;
                    requestLayout();
                    invalidate();
                    if (onDropListener != null) {
                        onDropListener.onActionDrop();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void moveIfOverOtherCell(int x, int y) {
        BaseDynamicGridAdapter adapter = (BaseDynamicGridAdapter) getAdapter();
        int target = pointToPosition(x, y);
        int from = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == mobileItemId) {
                from = i;
            }
        }
        if (from != -1 && target != INVALID_POSITION && target != from && adapter.canReorder(target)) {
            adapter.reorderItems(from, target);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled cells may show another item now: only the dragged item's cell stays hidden.
        if (hoverCell != null || restoreCells) {
            restoreCells = false;
            for (int i = 0; i < getChildCount(); i++) {
                boolean mobile = hoverCell != null && getItemIdAtPosition(getFirstVisiblePosition() + i) == mobileItemId;
                getChildAt(i).setAlpha(mobile ? 0 : 1);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
