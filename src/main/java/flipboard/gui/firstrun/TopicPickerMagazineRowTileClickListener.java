/*
 * Forwards a click on a magazine tile to the owning row's current tile click listener. It passes
 * the clicked view cast to TopicPickerMagazineTile and the magazine captured at construction.
 */
package flipboard.gui.firstrun;

import android.view.View;

import flipboard.model.Magazine;

class TopicPickerMagazineRowTileClickListener implements View.OnClickListener {
    final TopicPickerMagazineRow row;
    final Magazine magazine;

    TopicPickerMagazineRowTileClickListener(TopicPickerMagazineRow row, Magazine magazine) {
        this.row = row;
        this.magazine = magazine;
    }

    @Override
    public void onClick(View clickedView) {
        // The listener is read at click time, so one set after this object was created still gets
        // clicks; a null listener drops them.
        if (this.row.onMagazineTileClickListener != null)
            this.row.onMagazineTileClickListener.onMagazineTileClick((TopicPickerMagazineTile) clickedView, this.magazine);
    }
}
