/*
 * Recycler view holder that shows magazines in a StaticMagazineGrid, together with the list entry
 * that carries those magazines.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.gui.StaticMagazineGrid;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.Magazine;
import flipboard.model.flapresponse.CommentaryObject;

import java.util.List;

public class RelatedMagazinesHolder extends RecyclerView.ViewHolder {
    /**
     * Filled by ButterKnife.bind in the constructor through the generated view binder.
     */
    StaticMagazineGrid gridView;

    public RelatedMagazinesHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }


    /**
     * List entry for related magazines; it carries no comment or result item, so both of those
     * getters return null.
     */
    public static class RelatedMagazinesObject implements CommentaryObject {
        public List<Magazine> magazines;

        public RelatedMagazinesObject(List<Magazine> magazines) {
            this.magazines = magazines;
        }

        @Override
        public int getType() {
            // Type code 4 sets this entry apart from the thread overflow entry (3) and the reply
            // button entry (5) in this package.
            return 4;
        }

        @Override
        public CommentaryResult.Item getCommentaryResultItem() {
            return null;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }

    public final void bindMagazines(List<Magazine> magazines) {
        // Caps the grid at two rows before handing it the magazines.
        gridView.setMaxRows(2);
        gridView.setMagazines(magazines);
    }

}
