/*
 * Handles a debounced tap on SharedWithYouFragment's find-friends button by opening the user
 * activity for the current user's uid, with the source label "notification".
 */
package flipboard.gui.notifications;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

class SharedWithYouFragmentFindFriendsClickListener extends DebouncingOnClickListener {
  final SharedWithYouFragment$$ViewBinder binder;

  final SharedWithYouFragment target;

  SharedWithYouFragmentFindFriendsClickListener(SharedWithYouFragment$$ViewBinder binder, SharedWithYouFragment target) {
    this.binder = binder;
    this.target = target;
  }

  @Override
  public final void doClick(View view) {
    // Reads the context from the target fragment, so it must still be attached when the tap
    // arrives.
    ActivityUtil.openUserActivity(this.target.getContext(), FlipboardManager.sharedInstance.currentUser.uid, "notification");
  }
}
