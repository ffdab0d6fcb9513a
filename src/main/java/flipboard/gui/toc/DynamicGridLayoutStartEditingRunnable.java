package flipboard.gui.toc;

import android.view.View;

/** Hides the tile under its lifted copy and puts every tile into editing mode. */
final class DynamicGridLayoutStartEditingRunnable implements Runnable {
    private final DynamicGridLayout.DragManager manager;
    private final View draggedView;

    DynamicGridLayoutStartEditingRunnable(DynamicGridLayout.DragManager manager, View draggedView) {
        this.manager = manager;
        this.draggedView = draggedView;
    }

    @Override
    public final void run() {
        if (manager.dragging && manager.draggedView == draggedView) {
            draggedView.setVisibility(View.INVISIBLE);
            TOCView tocView = flipboard.toolbox.AndroidUtil.findParent(draggedView, TOCView.class);
            if (tocView != null) {
                tocView.startEditing();
            }
        }
    }
}
