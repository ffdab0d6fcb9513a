/*
 * Wires the invite button of a CoverContributors row to a debounced click listener and returns an
 * unbinder that detaches it. The found view is kept in the unbinder, not the target, since the
 * target only needs the click and has no field for it. unbind removes the listener and clears both
 * references.
 */
package flipboard.gui.section.cover;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CoverContributors$$ViewBinder<T extends CoverContributors> implements ViewBinder {
  @Override public final Unbinder bind(final Finder finder, Object targetObject, Object source) {
    CoverContributors target = (CoverContributors) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder(target);
    View view;
    // findRequiredView fails when the invite view is absent, so bind must only run after that view
    // has been added.
    view = finder.findRequiredView(source, 2131887028, "method 'inviteContributors'");
    unbinder.inviteButton = view;
    view.setOnClickListener(new CoverContributorsInviteClickListener(this, target));
    return unbinder;
  }

  protected static class InnerUnbinder<T extends CoverContributors> implements Unbinder {
    View inviteButton;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        inviteButton.setOnClickListener(null);
        inviteButton = null;
        target = null;
    }
  }
}
