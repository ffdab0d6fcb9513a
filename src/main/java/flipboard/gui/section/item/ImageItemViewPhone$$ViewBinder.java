/*
 * Connects six view fields of an ImageItemViewPhone to child views looked up by resource id in a
 * source, and gives back an unbinder that clears them. bind creates the unbinder first, then finds
 * each required view, passing the typed ones through castView, and stores each in the target's
 * package-visible field. The returned InnerUnbinder holds the target until unbind nulls the same
 * six fields and then drops the target itself.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionSocial;
import flipboard.gui.section.ItemActionBar;

public class ImageItemViewPhone$$ViewBinder<T extends ImageItemViewPhone> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    Unbinder unbinder = new InnerUnbinder(target);
    // The quoted field name is the description ButterKnife puts in the error it raises when a
    // required view is absent.
    target.topGradient = (View) finder.findRequiredView(source, 2131886816, "field 'topGradient'");
    target.bottomGradient = (View) finder.findRequiredView(source, 2131886815, "field 'bottomGradient'");
    target.siteAttributionView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886818, "field 'siteAttributionView'"), 2131886818, "field 'siteAttributionView'");
    target.itemActionBar = (ItemActionBar) finder.castView((View) finder.findRequiredView(source, 2131886346, "field 'itemActionBar'"), 2131886346, "field 'itemActionBar'");
    target.attributionSocial = (AttributionSocial) finder.castView((View) finder.findRequiredView(source, 2131886820, "field 'attributionSocial'"), 2131886820, "field 'attributionSocial'");
    target.topicTagView = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886817, "field 'topicTagView'"), 2131886817, "field 'topicTagView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ImageItemViewPhone> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Because target is nulled as the last step below, a second unbind call ends here with an
        // exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.topGradient = null;
        target.bottomGradient = null;
        target.siteAttributionView = null;
        target.itemActionBar = null;
        target.attributionSocial = null;
        target.topicTagView = null;
        target = null;
    }
  }
}
