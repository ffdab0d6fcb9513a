package flipboard.gui.notifications;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

/**
 * Click handler for findFriendsButton. It opens the user activity for the current user's uid with
 * "notification" as the source, and debounces rapid repeat clicks.
 */
class SharedWithYouFragment$$ViewBinder$1 extends DebouncingOnClickListener {
  final SharedWithYouFragment$$ViewBinder binder;

  final SharedWithYouFragment target;

  SharedWithYouFragment$$ViewBinder$1(SharedWithYouFragment$$ViewBinder debinding, SharedWithYouFragment target) {
    this.binder = debinding;
    this.target = target;
  }

  @Override
  public final void doClick(View view) {
    ActivityUtil.openUserActivity(this.target.getContext(), FlipboardManager.sharedInstance.currentUser.uid, "notification");
  }
}
