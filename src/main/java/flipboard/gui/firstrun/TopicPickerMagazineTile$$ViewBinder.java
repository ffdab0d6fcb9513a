/*
 * Binds TopicPickerMagazineTile's four child views by id and reads its selected and unselected
 * colors against the current theme. It returns an Unbinder that clears the view fields.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;

public class TopicPickerMagazineTile$$ViewBinder<T extends TopicPickerMagazineTile> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);

    View view;
    view = (View) finder.findRequiredView(source, 2131887156, "field 'backgroundImageView'");
    // A missing id, or a view of the wrong type, throws here during inflation with the field's
    // name in the message.
    target.backgroundImageView = (FLMediaView) finder.castView(view, 2131887156, "field 'backgroundImageView'");

    view = (View) finder.findRequiredView(source, 2131887157, "field 'backgroundImageMaskView'");
    target.backgroundImageMaskView = view;

    view = (View) finder.findRequiredView(source, 2131887158, "field 'titleView'");
    target.titleView = (TextView) finder.castView(view, 2131887158, "field 'titleView'");

    view = (View) finder.findRequiredView(source, 2131887159, "field 'checkedView'");
    target.checkedView = view;

    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    // Utils.getColor resolves the color with the context's theme, so theme-dependent color
    // resources match the tile's own context.
    target.selectedColor = Utils.getColor(res, theme, 2131820775);
    target.unselectedColor = Utils.getColor(res, theme, 2131820657);

      return unbinder;
    }

  protected static class InnerUnbinder<T extends TopicPickerMagazineTile> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.backgroundImageView = null;
        target.backgroundImageMaskView = null;
        target.titleView = null;
        target.checkedView = null;
        // Nulling target makes a second unbind throw instead of silently doing nothing.
        target = null;
    }
  }
}
