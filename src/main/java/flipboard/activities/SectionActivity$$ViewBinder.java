/*
 * Binds three SectionActivity views by id for ButterKnife and returns an unbinder that releases
 * them. The swipe hint and the bottom-bar flipper are also cast to their widget types. The field
 * name passed in each call labels the failure when a required view is missing or has the wrong
 * type. The unbinder keeps the activity until unbind, which nulls each bound field and then its
 * own reference.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;
import flipboard.app.R;

public class SectionActivity$$ViewBinder<T extends SectionActivity> implements ViewBinder  {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        SectionActivity activity = (SectionActivity) target;
        Unbinder innerUnbinder = new InnerUnbinder<>(activity);
        activity.bottomBarCreateAccountView = (View) finder.findRequiredView(source, R.id.create_account_view, "field 'bottomBarCreateAccountView'");
        activity.swipeHintView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.swipe_up_txt, "field 'swipeHintView'"), (int) R.id.swipe_up_txt, "field 'swipeHintView'");
        activity.bottomBarViewFlipper = (ViewSwitcher) finder.castView((View) finder.findRequiredView(source, R.id.bottom_bar_flipper, "field 'bottomBarViewFlipper'"), (int) R.id.bottom_bar_flipper, "field 'bottomBarViewFlipper'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends SectionActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind finds the target already nulled and throws rather than silently
            // doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.bottomBarCreateAccountView = null;
            target.swipeHintView = null;
            target.bottomBarViewFlipper = null;
            target = null;
        }
    }
}
