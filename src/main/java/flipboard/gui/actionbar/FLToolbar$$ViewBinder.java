/*
 * Resolves the loading indicator size from resources when ButterKnife binds an FLToolbar. No views
 * are bound, so Unbinder.EMPTY is returned.
 */
package flipboard.gui.actionbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class FLToolbar$$ViewBinder<T extends FLToolbar> implements ViewBinder {
    @Override public final Unbinder bind(final Finder finder, final Object target, Object source) {
        ((FLToolbar) target).loadingIndicatorSize = finder.getContext(source).getResources().getDimensionPixelSize(R.dimen.toc_loading_indicator);

        return Unbinder.EMPTY;
    }

}
