/*
 * Connects an AlbumItemView to the views of its layout. bind looks up each required view by
 * resource id in the source, casts it to the field's type and stores it in the target's field,
 * then returns an unbinder that clears the same fields.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

import flipboard.gui.FLButton;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.Attribution;
import flipboard.gui.section.ItemActionBar;

public class AlbumItemView$$ViewBinder<T extends AlbumItemView> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder keeps the target so that unbind can clear exactly the fields assigned below.
    InnerUnbinder unbinder = new InnerUnbinder<T>(target);
    // findRequiredView fails with the quoted field name when the id is absent, and castView
    // reports a view of the wrong type the same way.
    target.attribution = (Attribution) finder.castView((View) finder.findRequiredView(source, 2131886337, "field 'attribution'"), 2131886337, "field 'attribution'");
    target.hostMention = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886807, "field 'hostMention'"), 2131886807, "field 'hostMention'");
    target.imageCount = (FLButton) finder.castView((View) finder.findRequiredView(source, 2131886257, "field 'imageCount'"), 2131886257, "field 'imageCount'");
    // share and flipIt are typed as plain View, so they need no cast.
    target.share = (View) finder.findRequiredView(source, 2131886809, "field 'share'");
    target.flipIt = (View) finder.findRequiredView(source, 2131886808, "field 'flipIt'");
    target.title = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
    target.itemActionBar = (ItemActionBar) finder.castView((View) finder.findRequiredView(source, 2131886810, "field 'itemActionBar'"), 2131886810, "field 'itemActionBar'");
    target.topicTagView = (TopicTagView) finder.castView((View) finder.findRequiredView(source, 2131886806, "field 'topicTagView'"), 2131886806, "field 'topicTagView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends AlbumItemView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws, because the first one nulls target as its last step.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.attribution = null;
        target.hostMention = null;
        target.imageCount = null;
        target.share = null;
        target.flipIt = null;
        target.title = null;
        target.itemActionBar = null;
        target.topicTagView = null;
        target = null;
    }
  }
}
