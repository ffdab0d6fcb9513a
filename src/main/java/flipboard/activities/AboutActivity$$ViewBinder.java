/*
 * Butter Knife binder for AboutActivity. bind looks up five required views by resource id, casts
 * them and stores them in the activity's fields. It then puts a debounced click listener on the
 * logo view and returns an InnerUnbinder. The unbinder holds the activity and the logo view so
 * that unbind can clear the fields and detach the listener.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class AboutActivity$$ViewBinder<T extends AboutActivity> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    AboutActivity activity = (AboutActivity) target;
    // The unbinder is created first so the logo view can be stored in it as soon as it is found.
    InnerUnbinder unbinder = new InnerUnbinder<>(activity);

    activity.flipboardVersion = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886231, "field 'flipboardVersion'"), 2131886231, "field 'flipboardVersion'");
    activity.flipboardCopyright = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886232, "field 'flipboardCopyright'"), 2131886232, "field 'flipboardCopyright'");
    activity.buildDate = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886233, "field 'buildDate'"), 2131886233, "field 'buildDate'");
    activity.udid = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886234, "field 'udid'"), 2131886234, "field 'udid'");
    activity.userId = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886235, "field 'userId'"), 2131886235, "field 'userId'");
    View view;
    view = (View) finder.findRequiredView(source, 2131886230, "method 'onClickFlipboardLogo'");
    unbinder.flipboardLogo = view;
    // DebouncingOnClickListener drops clicks that arrive too soon after a previous one before
    // calling doClick.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
      }
    });

    return unbinder;
  }

  /**
   * Keeps the target and the logo view between bind and unbind. It is the only holder of the logo
   * view, because the activity has no field for it.
   */
  protected static class InnerUnbinder<T extends AboutActivity> implements Unbinder {
	  View flipboardLogo;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Only one unbind is allowed. target is nulled at the end, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.flipboardVersion = null;
        target.flipboardCopyright = null;
        target.buildDate = null;
        target.udid = null;
        target.userId = null;
        flipboardLogo.setOnClickListener(null);
        flipboardLogo = null;
        target = null;
    }
  }
}
