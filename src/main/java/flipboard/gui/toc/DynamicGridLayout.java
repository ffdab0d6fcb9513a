package flipboard.gui.toc;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a grid of equal cells, in rows from the top left. Children that are
 * DragCandidates follow the grid's state: normal, editing (tiles show their delete badge) or
 * dragging.
 */
public class DynamicGridLayout extends ViewGroup {
    public enum State {normal, editing, dragging}

    /** A cell the user can lift with a long press. */
    public interface DragCandidate {
        View createDragView(boolean enableTouch);

        boolean isDragEnabled();

        void setState(State state, boolean animate);
    }

    final int columns;
    final int rows;
    final int spacing;
    /** A view above the grid that takes no cell, or null. */
    protected View header;

    public DynamicGridLayout(Context context, int columns, int rows) {
        super(context);
        this.columns = columns;
        this.rows = rows;
        spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
        setClipChildren(false);
    }

    public final void setState(State state, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DragCandidate) {
                ((DragCandidate) getChildAt(i)).setState(state, animate);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = (width - getPaddingLeft() - getPaddingRight() - (columns + 1) * spacing) / columns;
        int top = 0;
        if (header != null) {
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            top = header.getMeasuredHeight();
        }
        int cellHeight = (height - top - getPaddingTop() - getPaddingBottom() - (rows + 1) * spacing) / rows;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(cellWidth, 0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(cellHeight, 0), MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0, cell = 0;
        if (header != null) {
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            top = header.getMeasuredHeight();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header) {
                continue;
            }
            int x = getPaddingLeft() + spacing + (cell % columns) * (child.getMeasuredWidth() + spacing);
            int y = top + getPaddingTop() + spacing + (cell / columns) * (child.getMeasuredHeight() + spacing);
            cell++;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /** Holds the lifted tile copies where DragManager puts them. */
    public static class DragLayer extends ViewGroup {
        public DragLayer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // the copies stay where they were put
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Moves a lifted tile's copy (dragView, shown in dragLayer) with the finger; letting go puts
     * the tile back and leaves the grid in editing mode.
     */
    public static class DragManager {
        public final ViewGroup dragLayer;
        public View draggedView;
        public View dragView;
        public int dragWidth;
        public int dragHeight;
        public int offsetX;
        public int offsetY;
        boolean dragging;
        private float lastX = Float.NaN;
        private float lastY;

        public DragManager(ViewGroup dragLayer) {
            this.dragLayer = dragLayer;
        }

        public final boolean isDragging() {
            return dragging;
        }

        public final void setDragging(boolean dragging) {
            this.dragging = dragging;
            if (!dragging) {
                if (dragView != null) {
                    dragLayer.removeView(dragView);
                }
                if (draggedView != null) {
                    draggedView.setVisibility(VISIBLE);
                    ((DragCandidate) draggedView).setState(State.editing, true);
                }
                dragView = null;
                draggedView = null;
                lastX = Float.NaN;
            }
        }

        /** Takes the touch events of the layer while a drag runs. */
        public final boolean onTouchEvent(MotionEvent event) {
            if (!dragging) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (!Float.isNaN(lastX) && dragView != null) {
                        int dx = (int) (event.getX() - lastX);
                        int dy = (int) (event.getY() - lastY);
                        dragView.offsetLeftAndRight(dx);
                        dragView.offsetTopAndBottom(dy);
                        lastX += dx;
                        lastY += dy;
                    } else {
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setDragging(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
