/*
 * Recycler view holder for a row that shows a count and reports taps to an
 * OnThreadOverflowClickListener; ThreadOverflowObject is its list entry.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.flapresponse.CommentaryObject;

public class ThreadOverflowHolder extends RecyclerView.ViewHolder {
    /**
     * May be null; the generated binder checks it before forwarding each click.
     */
    OnThreadOverflowClickListener listener;
    TextView countDisplay;

    public interface OnThreadOverflowClickListener {
        void onOverflowClick();
    }

    public static class ThreadOverflowObject implements CommentaryObject {
        /**
         * Defaults to 0. The entry's type code 3 sets it apart from the 4 and 5 of the other
         * entries in this package.
         */
        public int count = 0;

        @Override
        public int getType() {
            return 3;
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

    public ThreadOverflowHolder(OnThreadOverflowClickListener listener, View itemView) {
        super(itemView);
        // Stored before binding, but the click handler reads it only when the button is tapped, so
        // this order is not required.
        this.listener = listener;
        ButterKnife.bind(this, itemView);

    }


    public final void setCount(int count) {
        // Shown as a plain decimal string; for example, 12 becomes 12.
        countDisplay.setText(String.valueOf(count));
    }


}
