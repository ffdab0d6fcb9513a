/*
 * Fills the ten view fields of a SectionCover by looking each view up by resource id in the given
 * source and casting it to the field's type, then returns an unbinder that sets those same fields
 * back to null. The unbinder keeps the target until its first unbind call, after which a second
 * call throws.
 */
package flipboard.gui.section.cover;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class SectionCover$$ViewBinder<T extends SectionCover> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // The description string names the field so that a required view missing from the layout
        // is reported against that field.
        target.backgroundImageView = finder.castView((View) finder.findRequiredView(source, R.id.background_image_view, "field 'backgroundImageView'"), R.id.background_image_view, "field 'backgroundImageView'");
        // bottomGradient is declared as a plain View, so the found view is assigned without a
        // castView step.
        target.bottomGradient = (View) finder.findRequiredView(source, R.id.bottom_gradient, "field 'bottomGradient'");
        target.titleTextView = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'titleTextView'"), R.id.title, "field 'titleTextView'");
        target.subtitleTextView = finder.castView((View) finder.findRequiredView(source, R.id.subtitle, "field 'subtitleTextView'"), R.id.subtitle, "field 'subtitleTextView'");
        target.contributorInfo = finder.castView((View) finder.findRequiredView(source, R.id.contributor_info, "field 'contributorInfo'"), R.id.contributor_info, "field 'contributorInfo'");
        target.authorTextView = finder.castView((View) finder.findRequiredView(source, R.id.contributors, "field 'authorTextView'"), R.id.contributors, "field 'authorTextView'");
        target.contributorAvatars = finder.castView((View) finder.findRequiredView(source, R.id.author_images, "field 'contributorAvatars'"), R.id.author_images, "field 'contributorAvatars'");
        target.infoTextView = finder.castView((View) finder.findRequiredView(source, R.id.info, "field 'infoTextView'"), R.id.info, "field 'infoTextView'");
        target.metricBar = finder.castView((View) finder.findRequiredView(source, R.id.metric_bar, "field 'metricBar'"), R.id.metric_bar, "field 'metricBar'");
        target.articleCountTextView = finder.castView((View) finder.findRequiredView(source, R.id.article_count_text_info, "field 'articleCountTextView'"), R.id.article_count_text_info, "field 'articleCountTextView'");
        return unbinder;
    }

    /**
     * Holds the bound view only so that unbind can reach its fields; the reference is dropped once
     * unbinding is done.
     */
    protected static class InnerUnbinder<T extends SectionCover> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A null target means unbind already ran, so calling it twice throws instead of
            // silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.backgroundImageView = null;
            target.bottomGradient = null;
            target.titleTextView = null;
            target.subtitleTextView = null;
            target.contributorInfo = null;
            target.authorTextView = null;
            target.contributorAvatars = null;
            target.infoTextView = null;
            target.metricBar = null;
            target.articleCountTextView = null;
            // Clearing target releases the view and marks the bindings as cleared for the check
            // above.
            target = null;
        }
    }
}
