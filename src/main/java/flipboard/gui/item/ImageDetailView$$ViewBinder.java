/*
 * Assigns the image and title view fields of an ImageDetailView from the inflated hierarchy and
 * returns an unbinder that later clears those same fields. Each view is looked up by id as
 * required, so a layout lacking either id fails at bind time instead of leaving a null field; the
 * view is then cast to the field's type.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

import flipboard.gui.FLTextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDetailView$$ViewBinder<T extends ImageDetailView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    ImageDetailView view = (ImageDetailView) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(view);
    view.imageView = (ImageViewTouch) finder.castView(
        (View) finder.findRequiredView(source, R.id.image, "field 'image'"), R.id.image, "field 'image'");
    view.titleView = (FLTextView) finder.castView(
        (View) finder.findRequiredView(source, R.id.title, "field 'titleView'"), R.id.title, "field 'titleView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ImageDetailView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind finds target already null and throws, so each returned unbinder can be
        // used only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.imageView = null;
        target.titleView = null;
        target = null;
    }
  }
}
