/*
 * Binds the four child views of a magazine tile holder by id and returns an unbinder that clears
 * them again. bind fills the holder's fields from the source. InnerUnbinder keeps the holder so
 * that unbind can null those same four fields exactly once.
 */
package flipboard.gui.section.component;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;

public class MagazineGridComponent$MagazineTileHolder$$ViewBinder<T extends MagazineGridComponent.MagazineTileHolder> implements ViewBinder {
  @Override public final Unbinder bind(final Finder finder, Object targetObject, Object source) {
    MagazineGridComponent.MagazineTileHolder target = (MagazineGridComponent.MagazineTileHolder) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder(target);
    // findRequiredView fails if the id is missing from the source, and castView fails if the view
    // is not the field's type; the text string names the field in those errors.
    target.imageView = (FLMediaView) finder.castView(finder.findRequiredView(source, 2131886900, "field 'imageView'"), 2131886900, "field 'imageView'");
    target.titleTextView = (TextView) finder.castView(finder.findRequiredView(source, 2131886901, "field 'titleTextView'"), 2131886901, "field 'titleTextView'");
    target.icon = (ImageView) finder.castView(finder.findRequiredView(source, 2131886902, "field 'icon'"), 2131886902, "field 'icon'");
    target.typeTextView = (TextView) finder.castView(finder.findRequiredView(source, 2131886903, "field 'typeTextView'"), 2131886903, "field 'typeTextView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends MagazineGridComponent.MagazineTileHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws instead of silently doing nothing, because target was cleared by
        // the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.imageView = null;
        target.titleTextView = null;
        target.icon = null;
        target.typeTextView = null;
        target = null;
    }
  }
}
