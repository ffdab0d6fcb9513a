/*
 * Binds HintContentView's directions text and its two icon buttons by id and reads its background
 * color against the context's theme. The returned Unbinder clears the three view fields.
 */
package flipboard.gui.hints;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.gui.IconButton;

public class HintContentView$$ViewBinder<T extends HintContentView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);

    View view;
    view = (View) finder.findRequiredView(source, 2131886666, "field 'directionsTextView'");
    // castView throws, naming the field, if the view with this id is not of the field's type.
    target.directionsTextView = (TextView) finder.castView(view, 2131886666, "field 'directionsTextView'");

    view = (View) finder.findRequiredView(source, 2131886667, "field 'dismissButton'");
    target.dismissButton = (IconButton) finder.castView(view, 2131886667, "field 'dismissButton'");

    view = (View) finder.findRequiredView(source, 2131886668, "field 'tryNowButton'");
    target.tryNowButton = (IconButton) finder.castView(view, 2131886668, "field 'tryNowButton'");

    Context context = finder.getContext(source);
    // Filled during bind, which HintContentView.init calls before setBackgroundColor, so the color
    // is ready when it is applied.
    target.backgroundColor = Utils.getColor(context.getResources(), context.getTheme(), 2131820570);

      return unbinder;
    }

  protected static class InnerUnbinder<T extends HintContentView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        // Only the view references are cleared, and only once; backgroundColor keeps its value.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.directionsTextView = null;
        target.dismissButton = null;
        target.tryNowButton = null;
        target = null;
    }
  }
}
