package flipboard.gui.toc;

import android.view.View;

/** Shows the lifted copy of the tile once it has been laid out. */
final class DynamicGridLayoutShowDragViewRunnable implements Runnable {
    private final DynamicGridLayout.DragManager manager;

    DynamicGridLayoutShowDragViewRunnable(DynamicGridLayout.DragManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.dragView != null) {
            manager.dragView.setVisibility(View.VISIBLE);
            ((DynamicGridLayout.DragCandidate) manager.dragView).setState(DynamicGridLayout.State.dragging, true);
        }
    }
}
