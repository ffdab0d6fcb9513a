/*
 * Connects NotificationSubTabsFragment to its layout through ButterKnife. bind finds the pager and
 * the tab strip in the source by id, casts them and stores them in the fragment's fields, then
 * returns an unbinder that clears those same fields.
 */
package flipboard.gui.notifications;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.tabs.SlidingTabLayout;

public class NotificationSubTabsFragment$$ViewBinder<T extends NotificationSubTabsFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        NotificationSubTabsFragment target = (NotificationSubTabsFragment) targetObject;
        InnerUnbinder unbinder = new InnerUnbinder(target);
        View targetView;
        // Both views are required, so a layout missing either id fails here instead of leaving a
        // field null.
        targetView = (View) finder.findRequiredView(source, R.id.pager, "field 'pager'");
        target.viewPager = (ViewPager) finder.castView(targetView, R.id.pager, "field 'pager'");
        targetView = (View) finder.findRequiredView(source, R.id.swiping_tab_layout, "field 'slidingTabLayout'");
        target.slidingTabLayout = (SlidingTabLayout) finder.castView(targetView, R.id.swiping_tab_layout, "field 'slidingTabLayout'");

        return unbinder;
    }

    protected static class InnerUnbinder<T extends NotificationSubTabsFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind throws, because the first call dropped the target reference.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.viewPager = null;
            target.slidingTabLayout = null;
            target = null;
        }
    }
}
