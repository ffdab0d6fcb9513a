/*
 * Binds TopicPickerMagazineRow's six child views by id and reads its two pixel sizes from
 * dimension resources, then returns an Unbinder that clears the view fields. The row calls
 * ButterKnife.bind from onFinishInflate, so every field is filled before the row's own code uses
 * it.
 */
package flipboard.gui.firstrun;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.CustomHorizontalScrollView;

public class TopicPickerMagazineRow$$ViewBinder<T extends TopicPickerMagazineRow> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);

    View view;
    // findRequiredView fails with an exception naming the field if no view has this id, so a
    // layout without one of these ids breaks at inflation instead of leaving a null field.
    view = (View) finder.findRequiredView(source, 2131887150, "field 'contentContainer'");
    target.contentContainer = view;

    view = (View) finder.findRequiredView(source, 2131887155, "field 'loadingIndicator'");
    // castView checks the found view against the field's type; contentContainer and
    // magazineRowHeaderContainer skip it because their fields are plain View.
    target.loadingIndicator = (ProgressBar) finder.castView(view, 2131887155, "field 'loadingIndicator'");

    view = (View) finder.findRequiredView(source, 2131887151, "field 'magazineRowHeaderContainer'");
    target.magazineRowHeaderContainer = view;

    view = (View) finder.findRequiredView(source, 2131887152, "field 'magazineRowHeaderText'");
    target.magazineRowHeaderText = (TextView) finder.castView(view, 2131887152, "field 'magazineRowHeaderText'");

    view = (View) finder.findRequiredView(source, 2131887153, "field 'scrollView'");
    target.scrollView = (CustomHorizontalScrollView) finder.castView(view, 2131887153, "field 'scrollView'");

    view = (View) finder.findRequiredView(source, 2131887154, "field 'magazineRowContainer'");
    target.magazineRowContainer = (LinearLayout) finder.castView(view, 2131887154, "field 'magazineRowContainer'");

    Resources res = finder.getContext(source).getResources();
    target.edgeMargin = res.getDimensionPixelSize(2131689956);
    target.tileSpacing = res.getDimensionPixelSize(2131689955);

      return unbinder;
    }

  protected static class InnerUnbinder<T extends TopicPickerMagazineRow> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        // Calling unbind a second time throws, because the first call nulls target at its end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.contentContainer = null;
        target.loadingIndicator = null;
        target.magazineRowHeaderContainer = null;
        target.magazineRowHeaderText = null;
        target.scrollView = null;
        // Only view references are cleared; edgeMargin and tileSpacing keep their values.
        target.magazineRowContainer = null;
        target = null;
    }
  }
}
