/*
 * Handles a click anywhere on a post row, with Butter Knife's debouncing. On first launch with the
 * experiment flag on, it stores the row's item and section on the shared manager as the pending
 * snackbar. It then opens the flavor activity with the partner end card source and partner id, and
 * finishes the current activity. Otherwise it opens the article with the row's navigation source.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.abtest.ExperimentFlags;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

class SimplePostItemViewRowClickListener extends DebouncingOnClickListener {
  final SimplePostItemView$$ViewBinder binder;

  final SimplePostItemView target;

  SimplePostItemViewRowClickListener(SimplePostItemView$$ViewBinder binder, SimplePostItemView target) {
    super();
    this.binder = binder;
    this.target = target;
  }

  @Override
  public final void doClick(final View view) {
    final SimplePostItemView itemView = target;
    if (FlipboardManager.sharedInstance.isFirstLaunch() && ExperimentFlags.openHomeFromPartnerEndCard) {
      FlipboardManager manager = FlipboardManager.sharedInstance;
      FeedItem feedItem = itemView.feedItem;
      Section section = itemView.section;
      manager.pendingSnackbarItem = feedItem;
      manager.pendingSnackbarSection = section;

      Intent intent = ActivityUtil.createFlavorIntent(itemView.getContext());
      // Reorder-to-front with clear-top brings an existing instance of the target activity forward
      // and removes activities above it, instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("flipboard_nav_from", "partner_end_card");
      intent.putExtra("usage_partner_id", itemView.partnerId);
      itemView.getContext().startActivity(intent);
      ((Activity) itemView.getContext()).finish();
    } else {
      ActivityUtil.openArticle(itemView.getContext(), itemView.feedItem, itemView.section, itemView.navFrom);
    }
  }
}
