/*
 * Attaches the four topic tag views of a topic row holder. bind finds each required view in source
 * through the Finder, casts it to TopicTagView and stores it in the matching field, in order from
 * the first tag to the fourth. It returns an unbinder that holds the holder, and calling that
 * unbinder nulls all four fields. The holder's constructor relies on these fields being filled
 * before it sets listeners on them.
 */
package flipboard.gui.firstrun;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.TopicTagView;

public class TopicMagazinePickerCloud$TopicRowViewHolder$$ViewBinder<T extends TopicMagazinePickerCloud.TopicRowViewHolder> implements ViewBinder {

    @Override public final Unbinder bind(Finder finder, Object target, Object source) {
        TopicMagazinePickerCloud.TopicRowViewHolder holder = (TopicMagazinePickerCloud.TopicRowViewHolder) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(holder);
        // Each lookup is required and the quoted field name is passed so a failed lookup or cast
        // can name the field; the four calls differ only in the view looked up and the field
        // written.
        holder.topicTextView1 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886380,
                "field 'topicTextView1'"), 2131886380, "field 'topicTextView1'");
        holder.topicTextView2 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886381,
                "field 'topicTextView2'"), 2131886381, "field 'topicTextView2'");
        holder.topicTextView3 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886382,
                "field 'topicTextView3'"), 2131886382, "field 'topicTextView3'");
        holder.topicTextView4 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886383,
                "field 'topicTextView4'"), 2131886383, "field 'topicTextView4'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends TopicMagazinePickerCloud.TopicRowViewHolder> implements Unbinder {

        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind finds target already null and throws, because the last line below
            // clears it.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.topicTextView1 = null;
            target.topicTextView2 = null;
            target.topicTextView3 = null;
            target.topicTextView4 = null;
            target = null;
        }
    }
}
