/*
 * Fills a HomeFeedTuningMenu's header, tuning list and accent color from its inflated view tree,
 * then returns an unbinder. bind looks up each required child, casts it to the field's type and
 * reads the color through the source's context and theme. The returned unbinder holds only the
 * target, so unbind does nothing but mark the binding as cleared.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

public class HomeFeedTuningMenu$$ViewBinder<T extends HomeFeedTuningMenu> implements ViewBinder {


  @Override
  public final Unbinder bind(final Finder finder, final Object target, Object source) {
    // The unbinder is created first and returned at the end; it has no listeners to detach because
    // this binding attaches none.
    HomeFeedTuningMenu$$ViewBinder.InnerUnbinder unbinder = new HomeFeedTuningMenu$$ViewBinder.InnerUnbinder<>((HomeFeedTuningMenu) target);
    View view;
    // findRequiredView throws if the view is absent, and the quoted field name appears in that
    // error; castView reports a type mismatch the same way.
    view = (View) finder.findRequiredView(source, 2131886615, "field \'homeFeedTuningMenuHeader\'");
    ((HomeFeedTuningMenu) target).header = (HomeFeedTuningMenuHeader) finder.castView(view, 2131886615,
        "field \'homeFeedTuningMenuHeader\'");
    view = (View) finder.findRequiredView(source, 2131886625, "field \'homeFeedTuningMenuList\'");
    ((HomeFeedTuningMenu) target).tuningList = (HomeFeedTuningMenuList) finder.castView(view,
        2131886625, "field \'homeFeedTuningMenuList\'");
    // The color is resolved with the source's theme as well as its resources, so themed color
    // values resolve against the view's own theme.
    Context context = finder.getContext(source);
    ((HomeFeedTuningMenu) target).accentColor = Utils.getColor(context.getResources(), context.getTheme(),
        2131820663);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends HomeFeedTuningMenu> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A second unbind on the same unbinder throws, because target is nulled on the first call.
      if(this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      } else {
        this.target = null;
      }
    }
  }
}
