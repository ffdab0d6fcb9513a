/*
 * Binds a topic row's four tag views into the holder's tagViews list and clears that list on
 * unbind, throwing if unbind runs twice. The list order is the slot order that
 * onBindRegularViewHolder fills, so a row shows at most four tags, which matches the four-tag
 * limit in TopicPickerList.fillRow.
 */
package flipboard.gui.board;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.gui.TopicTagView;

public class TopicPickerCloud$TopicRowViewHolder$$ViewBinder<T extends TopicPickerCloud.TopicRowViewHolder> implements ViewBinder
{
    protected static class InnerUnbinder<T extends TopicPickerCloud.TopicRowViewHolder> implements Unbinder
    {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.tagViews = null;
            target = null;
        }
    }

    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        T view = (T) target;
        TopicPickerCloud$TopicRowViewHolder$$ViewBinder.InnerUnbinder<T> unbinder = new TopicPickerCloud$TopicRowViewHolder$$ViewBinder.InnerUnbinder<T>(view);
        // findRequiredView throws when a view is missing, so the row layout must contain all four
        // views.
        view.tagViews = Utils.listOf(new TopicTagView[] { finder.findRequiredView(source, 2131886380, "field \'topicTagViews\'"), finder.findRequiredView(source, 2131886381, "field \'topicTagViews\'"), finder.findRequiredView(source, 2131886382, "field \'topicTagViews\'"), finder.findRequiredView(source, 2131886383, "field \'topicTagViews\'") });
        return unbinder;
    }
}
