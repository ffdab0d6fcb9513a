/*
 * Fills GenericEducationView's title, body, background image, button and header icon fields from
 * its inflated layout when ButterKnife binds the view. It returns an unbinder that sets all five
 * back to null.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class GenericEducationView$$ViewBinder<T extends GenericEducationView> implements ViewBinder {

    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        GenericEducationView genericEducationView = (GenericEducationView) target;
        InnerUnbinder innerUnbinder = new InnerUnbinder<>(genericEducationView);
        genericEducationView.titleTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.education_title_view, "field 'titleTextView'"), R.id.education_title_view, "field 'titleTextView'");
        genericEducationView.bodyTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.education_body_view, "field 'bodyTextView'"), R.id.education_body_view, "field 'bodyTextView'");
        genericEducationView.backgroundImageView = (FLMediaView) finder.castView(
                (View) finder.findRequiredView(source, R.id.education_background_image_view, "field 'backgroundImageView'"), R.id.education_background_image_view, "field 'backgroundImageView'");
        genericEducationView.buttonView = (FLButton) finder.castView((View) finder.findRequiredView(source, R.id.education_cta_view, "field 'buttonView'"), R.id.education_cta_view, "field 'buttonView'");
        genericEducationView.headerIconView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.education_header_view, "field 'headerIconView'"),
                R.id.education_header_view, "field 'headerIconView'");
        return innerUnbinder;

    }

    /**
     * Keeps the bound view until unbind. After the first unbind, target is null and a second call
     * throws IllegalStateException.
     */
    protected static class InnerUnbinder<T extends GenericEducationView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T t) {
            this.target = t;
        }


        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.titleTextView = null;
            target.bodyTextView = null;
            target.backgroundImageView = null;
            target.buttonView = null;
            target.headerIconView = null;
            target = null;
        }
    }
}
