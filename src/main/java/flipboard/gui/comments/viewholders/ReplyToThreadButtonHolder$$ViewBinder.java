/*
 * Binds ReplyToThreadButtonHolder's avatar and label views, reads its avatar size from resources,
 * and returns an Unbinder that clears the two view fields. The holder calls this from its
 * constructor, so these fields are set before it loads the avatar.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class ReplyToThreadButtonHolder$$ViewBinder<T extends ReplyToThreadButtonHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        ReplyToThreadButtonHolder target = (ReplyToThreadButtonHolder) targetObject;
        Unbinder innerUnbinder = new InnerUnbinder(target);
        // Both views are required; a missing id throws with the field name in the message.
        target.avatarView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, R.id.reply_to_thread_button_avatar, "field 'avatarView'"), R.id.reply_to_thread_button_avatar, "field 'avatarView'");
        target.labelView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.reply_to_thread_button_label, "field 'labelView'"), R.id.reply_to_thread_button_label, "field 'labelView'");
        // Pixel size of the comment avatar dimension, read through the context of the view being
        // bound.
        target.avatarSize = finder.getContext(source).getResources().getDimensionPixelSize(R.dimen.comment_avatar_size);
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends ReplyToThreadButtonHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public void unbind() {
            // Throws on a second call since target is nulled after the first; avatarSize is a
            // primitive and is left unchanged.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.avatarView = null;
            target.labelView = null;
            target = null;
        }
    }
}
