package flipboard.gui.notifications;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

/**
 * Click handler for findFriendsButton. It opens the user activity for the current user's uid with
 * "notification" as the source, and debounces rapid repeat clicks.
 */
class NotificationsFragment$$ViewBinder$1 extends DebouncingOnClickListener {
  final NotificationsFragment$$ViewBinder binder;

  final NotificationsFragment target;

  NotificationsFragment$$ViewBinder$1(NotificationsFragment$$ViewBinder debinding, NotificationsFragment target) {
    this.binder = debinding;
    this.target = target;
  }

  @Override
  public final void doClick(View view) {
    ActivityUtil.openUserActivity(this.target.getContext(), FlipboardManager.sharedInstance.currentUser.uid, "notification");
  }
}
