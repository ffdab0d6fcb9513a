/*
 * Binds the picker fragment's views and one dimension from a layout source into its
 * package-visible fields, then returns an unbinder that clears those same view fields. Butter
 * Knife's Finder resolves each id against the source, so bind must run after the layout is
 * inflated. The InnerUnbinder keeps the only reference to the target, and unbind works only once.
 */
package flipboard.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.SectionSearchBar;
import flipboard.gui.firstrun.TopicMagazinePickerCloud;

/**
 * Each assignment locates a view by id and casts it to the field's type. The string argument names
 * the field, so a failure can say which binding broke.
 */
public class TopicMagazinePickerFragment$$ViewBinder<T extends TopicMagazinePickerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    // A required view makes bind fail if the id is missing. castView fails if the view is not a
    // TopicMagazinePickerCloud.
    target.cloud = (TopicMagazinePickerCloud) finder.castView((View) finder.findRequiredView(source, R.id.topic_magazine_cloud, "field 'cloud'"), R.id.topic_magazine_cloud, "field 'cloud'");
    target.searchBar = (SectionSearchBar) finder.castView((View) finder.findRequiredView(source, R.id.search_text, "field 'searchBar'"), R.id.search_text, "field 'searchBar'");
    target.exitSearchButton = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.exit_search, "field 'exitSearchButton'"), R.id.exit_search, "field 'exitSearchButton'");
    target.bottomBarContainer = (View) finder.findRequiredView(source, R.id.bottom_bar_container, "field 'bottomBarContainer'");
    target.bottomTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bottom_text, "field 'bottomTextView'"), R.id.bottom_text, "field 'bottomTextView'");
    target.bottomDoneButton = (IconButton) finder.castView((View) finder.findRequiredView(source, R.id.bottom_done_button, "field 'bottomDoneButton'"), R.id.bottom_done_button, "field 'bottomDoneButton'");
    // This is the one optional lookup, so bottomProgressBar can be null when the inflated layout
    // lacks the id. The fragment checks for null before using it.
    target.bottomProgressBar = (ProgressBar) finder.castView((View) finder.findOptionalView(source, R.id.bottom_progress, null), R.id.bottom_progress, "field 'bottomProgressBar'");
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    // This value is stored in pixels and is not a view, so unbind leaves it in place. The fragment
    // slides the bottom bar down by this distance to hide it.
    target.bottomBarHeight = res.getDimensionPixelSize(2131689954);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends TopicMagazinePickerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind call throws, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.cloud = null;
        target.searchBar = null;
        target.exitSearchButton = null;
        target.bottomBarContainer = null;
        target.bottomTextView = null;
        target.bottomDoneButton = null;
        target.bottomProgressBar = null;
        // Dropping the target lets the fragment be collected and arms the check above.
        target = null;
    }
  }
}
