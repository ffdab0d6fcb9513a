package flipboard.gui.item;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Click on a row's flip button; repeated clicks in quick succession are dropped.
 */
class SimplePostItemView$$ViewBinder$1 extends DebouncingOnClickListener {
  final SimplePostItemView$$ViewBinder this$0;

  final SimplePostItemView val$target;

  SimplePostItemView$$ViewBinder$1(SimplePostItemView$$ViewBinder this$0, SimplePostItemView val$target) {
    super();
    this.this$0 = this$0;
    this.val$target = val$target;
  }

  @Override
  public final void doClick(View view) {
    val$target.onFlipClicked(view);
  }
}
