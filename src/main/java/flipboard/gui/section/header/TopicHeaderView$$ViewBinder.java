/*
 * Binds the topic title and follower count views of TopicHeaderView by id, throwing if either is
 * missing. The unbinder keeps only the target, nulls both fields on unbind, and throws on a second
 * unbind.
 */
package flipboard.gui.section.header;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;

public class TopicHeaderView$$ViewBinder<T extends TopicHeaderView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);

    // The cast is checked against the field's type, and a mismatch fails here.
    target.topicTextView = (FLTextView) finder.castView(finder.findRequiredView(source, 2131887032, "field 'topicTextView'"), 2131887032, "field 'topicTextView'");
    target.followerCountTextView = (FLStaticTextView) finder.castView(finder.findRequiredView(source, 2131887033, "field 'followerCountTextView'"), 2131887033, "field 'followerCountTextView'");

    return unbinder;
  }

  /**
   * Simple helper class to be used
   * to unbind views when needed
   */
  protected static class InnerUnbinder<T extends TopicHeaderView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A repeated unbind is rejected, because target is null after the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.topicTextView = null;
        target.followerCountTextView = null;
        target = null;
    }
  }
}
