/*
 * ButterKnife ViewBinder for MagazineGridComponent that binds no views, only two theme-aware
 * colors. bind reads each color resource through the source's Context, so the current theme
 * applies, and writes the results to tileBackground and labelColor. It returns Unbinder.EMPTY
 * because there is nothing to release.
 */
package flipboard.gui.section.component;

import android.content.Context;
import android.content.res.Resources;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

public class MagazineGridComponent$$ViewBinder<T extends MagazineGridComponent> implements ViewBinder {
  @Override public final Unbinder bind(final Finder finder, Object targetObject, Object source) {
    MagazineGridComponent target = (MagazineGridComponent) targetObject;
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.tileBackground = Utils.getColor(res, theme, 2131820569);
    target.labelColor = Utils.getColor(res, theme, 2131820775);
    return Unbinder.EMPTY;
  }
}
