/*
 * Binds the carousel card layout's views into a CarouselCardPagerAdapter.ViewHolder. bind() looks
 * up each required view in source by id, casts it to the field's type and stores it on the target.
 * It then hands back an InnerUnbinder that later nulls those same fields. A lookup failure
 * surfaces from the Finder before bind() returns.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class CarouselCardPagerAdapter$ViewHolder$$ViewBinder<T extends CarouselCardPagerAdapter.ViewHolder> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is created before the lookups but is only returned after all four fields
        // are set.
        Unbinder innerUnbinder = new InnerUnbinder(target);
        target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, R.id.carousel_card_image_view, "field 'carouselCardImageView'"), R.id.carousel_card_image_view, "field 'carouselCardImageView'");
        target.titleView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, R.id.carousel_card_title_text_view, "field 'carouselCardTitleTextView'"), R.id.carousel_card_title_text_view, "field 'carouselCardTitleTextView'");
        target.subheadView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, R.id.carousel_card_subhead_text_view, "field 'carouselCardSubheadTextView'"), R.id.carousel_card_subhead_text_view, "field 'carouselCardSubheadTextView'");
        // The gradient needs no cast because its field is a plain View.
        target.gradientView = (View) finder.findRequiredView(source, R.id.gradient, "field 'gradient'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends CarouselCardPagerAdapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind() call throws, because the first one clears target.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.imageView = null;
            target.titleView = null;
            target.subheadView = null;
            target.gradientView = null;
            target = null;
        }
    }
}
