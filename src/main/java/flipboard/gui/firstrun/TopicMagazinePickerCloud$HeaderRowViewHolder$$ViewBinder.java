/*
 * Attaches the two text views of a header row holder. bind looks up each required view in source
 * through the Finder, casts it to TextView, stores it in the holder and returns an unbinder
 * holding that same holder. unbind clears both fields and drops the holder, so a second unbind
 * throws IllegalStateException.
 */
package flipboard.gui.firstrun;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class TopicMagazinePickerCloud$HeaderRowViewHolder$$ViewBinder<T extends TopicMagazinePickerCloud.HeaderRowViewHolder> implements ViewBinder {

    @Override public final Unbinder bind(Finder finder, Object target, Object source) {
        TopicMagazinePickerCloud.HeaderRowViewHolder holder = (TopicMagazinePickerCloud.HeaderRowViewHolder) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(holder);
        // The quoted field name is passed along so the Finder can name the field if the lookup or
        // the cast fails.
        holder.titleTextView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131887148, "field 'titleTextView'"),
                2131887148, "field 'titleTextView'");
        holder.subtitleTextView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131887149, "field 'subtitleTextView'"),
                2131887149, "field 'subtitleTextView'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends TopicMagazinePickerCloud.HeaderRowViewHolder> implements Unbinder {

        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Clearing target at the end makes unbind single-use; this null check turns a repeated
            // call into an exception.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.titleTextView = null;
            target.subtitleTextView = null;
            target = null;
        }
    }
}
