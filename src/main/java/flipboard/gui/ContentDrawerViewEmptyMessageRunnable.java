/*
 * Shows a message in the drawer's message view and sets the busy view's visibility, each only if
 * that view exists. The constructor always sets busy to false, so the busy view is hidden.
 */
package flipboard.gui;

import android.view.View;

import flipboard.toolbox.AndroidUtil;

class ContentDrawerViewEmptyMessageRunnable implements Runnable {
    final ContentDrawerView contentDrawerView;
    final boolean busy;
    final String message;

    ContentDrawerViewEmptyMessageRunnable(ContentDrawerView contentDrawerView, String message) {
        this.contentDrawerView = contentDrawerView;
        this.message = message;
        this.busy = false;
    }

    public void run() {
        // Starts as VISIBLE and switches to GONE when not busy.
        int i = View.VISIBLE;
        if (this.contentDrawerView.messageView != null) {
            this.contentDrawerView.messageView.setText(this.message);
            AndroidUtil.setVisibility(this.contentDrawerView.messageView, View.VISIBLE);
        }
        if (this.contentDrawerView.busyView != null) {
            FLBusyView busyView = this.contentDrawerView.busyView;
            if (!this.busy) {
                i = View.GONE;
            }
            busyView.setVisibility(i);
        }
    }
}
