/*
 * Binds the detail view's web view and toolbar by resource id, casting each found view to its
 * field's type, and returns an unbinder that clears both fields. Both views are required, so
 * binding stops with an error if either id is missing from the layout.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class Flipmag2DetailView$$ViewBinder<T extends Flipmag2DetailView> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.webView = (FLWebView) finder.castView((View) finder.findRequiredView(source, 2131886579, "field 'webview'"), 2131886579, "field 'webview'");
    target.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, 2131886580, "field 'toolbar'"), 2131886580, "field 'toolbar'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends Flipmag2DetailView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Unbinding twice throws, since target is set to null after the first pass.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      doUnbind();
      target = null;
    }

    protected void doUnbind() {
      T target = this.target;
      target.webView = null;
      target.toolbar = null;
    }
  }
}
