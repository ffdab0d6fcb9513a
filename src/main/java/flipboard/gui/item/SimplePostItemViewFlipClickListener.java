package flipboard.gui.item;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Click on a row's flip button; repeated clicks in quick succession are dropped.
 */
class SimplePostItemViewFlipClickListener extends DebouncingOnClickListener {
  final SimplePostItemView$$ViewBinder binder;

  final SimplePostItemView target;

  SimplePostItemViewFlipClickListener(SimplePostItemView$$ViewBinder binder, SimplePostItemView target) {
    super();
    this.binder = binder;
    this.target = target;
  }

  @Override
  public final void doClick(View view) {
    target.onFlipClicked(view);
  }
}
