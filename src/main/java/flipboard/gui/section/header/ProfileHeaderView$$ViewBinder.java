/*
 * Binds the five required views of ProfileHeaderView by id and reads a dimension into
 * maxMetricBarWidth, which onMeasure uses as the cap on the metric bar's width. No click listeners
 * are bound here, so the unbinder holds only the target. It nulls the view fields on unbind and
 * throws if called again.
 */
package flipboard.gui.section.header;

import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;
import flipboard.gui.MetricBar;
import flipboard.gui.UsernameTextView;

public class ProfileHeaderView$$ViewBinder<T extends ProfileHeaderView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);

    target.avatarImageView = (ImageView) finder.castView(finder.findRequiredView(source, 2131886888, "field 'avatarImageView'"), 2131886888, "field 'avatarImageView'");
    target.titleTextView = (UsernameTextView) finder.castView(finder.findRequiredView(source, 2131887030, "field 'titleTextView'"), 2131887030, "field 'titleTextView'");
    target.editButton = (ImageView) finder.castView(finder.findRequiredView(source, 2131887031, "field 'editButton'"), 2131887031, "field 'editButton'");
    target.subtitleTextView = (FLTextView) finder.castView(finder.findRequiredView(source, 2131886977, "field 'subtitleTextView'"), 2131886977, "field 'subtitleTextView'");
    target.metricBar = (MetricBar) finder.castView(finder.findRequiredView(source, 2131886978, "field 'metricBar'"), 2131886978, "field 'metricBar'");

    // getDimensionPixelSize converts the dimension to whole pixels, so maxMetricBarWidth can be
    // compared directly with MeasureSpec sizes.
    target.maxMetricBarWidth = finder.getContext(source).getResources().getDimensionPixelSize(2131689899);

    return unbinder;
  }

  /**
   * Simple helper class to be used
   * to unbind views when needed
   */
  protected static class InnerUnbinder<T extends ProfileHeaderView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws, because target is null after the first one.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.avatarImageView = null;
        target.titleTextView = null;
        target.editButton = null;
        target.subtitleTextView = null;
        // maxMetricBarWidth is a plain int and keeps its value after unbind.
        target.metricBar = null;
        target = null;
    }
  }
}
