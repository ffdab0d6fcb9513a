/*
 * Wires a ShowLessItemRow after inflation: it finds the two text views by id, assigns them to the
 * row's fields and installs the row's click toggle. It returns an unbinder that clears those
 * fields and the listener. The row's onFinishInflate calls this binding before it reads the title
 * colour, so the views must exist in the inflated layout.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ShowLessItemRow$$ViewBinder<T extends ShowLessItemRow> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, final Object target, Object source) {
    final ShowLessItemRow row = (ShowLessItemRow) target;
    InnerUnbinder<ShowLessItemRow> unbinder = new InnerUnbinder<>(row);
    View view;
    // findRequiredView fails with an error naming the field when the id is missing from the
    // layout.
    view = finder.findRequiredView(source, 2131887072, "field 'showLessTextView'");
    row.showLessTextView = finder.castView(view, 2131887072, "field 'showLessTextView'");
    view = finder.findRequiredView(source, 2131887071, "field 'showLessTitleView'");
    row.showLessTitleView = finder.castView(view, 2131887071, "field 'showLessTitleView'");
    unbinder.rootView = row;
    // The debouncing listener filters rapid repeated clicks so one tap toggles the row only once.
    row.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        // Expanding highlights the title and swaps in one string. Collapsing restores the colour
        // captured in onFinishInflate and the other string.
        row.expanded = !row.expanded;
        if (row.expanded) {
          row.showLessTitleView.setTextColor(row.getResources().getColor(2131820841));
          row.showLessTextView.setText(row.getResources().getString(2131428148));
        } else {
          row.showLessTitleView.setTextColor(row.defaultTitleColor);
          row.showLessTextView.setText(row.getResources().getString(2131428097));
        }
        if (row.rowClickListener != null) {
          // The listener receives the inverse of expanded, so checked is true when the row has
          // just collapsed.
          row.rowClickListener.onRowClick(row.item, !row.expanded);
        }
      }
    });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ShowLessItemRow> implements Unbinder {
    View rootView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second unbind throws, because target is set to null at the end of the first one.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.showLessTextView = null;
        target.showLessTitleView = null;
        rootView.setOnClickListener(null);
        rootView = null;
        target = null;
    }
  }
}
