/*
 * Binds ThreadOverflowHolder's count text view and attaches a click handler to the overflow button
 * that forwards taps to the holder's listener. The returned Unbinder keeps a reference to the
 * button so it can detach the handler, and it clears the count field.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class ThreadOverflowHolder$$ViewBinder<T extends ThreadOverflowHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        final ThreadOverflowHolder target = (ThreadOverflowHolder) targetObject;
        InnerUnbinder innerUnbinder = new InnerUnbinder(target);
        target.countDisplay = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.thread_overflow_count_display, "field 'threadOverflowCountDisplay'"), R.id.thread_overflow_count_display, "field 'threadOverflowCountDisplay'");
        // The button is kept in the unbinder rather than in a holder field, since only unbind
        // needs it again.
        innerUnbinder.clickTarget = (View) finder.findRequiredView(source, R.id.thread_overflow_button, "method 'onClick'");
        // DebouncingOnClickListener drops clicks that arrive before an earlier click has been
        // handled, so a rapid double tap fires once.
        innerUnbinder.clickTarget.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                // The listener is read from the holder at click time, and the click is ignored
                // while it is null.
                if (target.listener != null) {
                    target.listener.onOverflowClick();
                }
            }
        });
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends ThreadOverflowHolder> implements Unbinder {
        View clickTarget;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public void unbind() {
            // A second call throws, because target is nulled at the end of the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.countDisplay = null;
            // Removing the handler releases the anonymous listener's reference to target.
            clickTarget.setOnClickListener(null);
            clickTarget = null;
            target = null;
        }
    }
}
