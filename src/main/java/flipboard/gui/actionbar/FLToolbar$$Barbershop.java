/*
 * Copies FLToolbar's XML attributes onto the toolbar's fields. style reads the styleable array at
 * fixed indices 0 to 8 and writes a field only when its attribute is present, so absent attributes
 * keep the field defaults. Each styled target is kept in a weak set, so hasStyled can report it
 * without holding the view alive.
 */
package flipboard.gui.actionbar;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import flipboard.app.R;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FLToolbar$$Barbershop<T extends FLToolbar> implements Barber.IBarbershop<T> {

    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(T target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {
        // Recorded even when attrs is null, so hasStyled is true after any style call.
        lastStyledTargets.add(target);
        // code for passed attrs
        if (attrs != null) {
            Resources res = target.getContext().getResources();
            TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);
            if (a.hasValue(0)) {
                target.inverted = a.getBoolean(0, false);
            }
            if (a.hasValue(1)) {
                target.tinted = a.getBoolean(1, false);
            }
            if (a.hasValue(2)) {
                target.navigationIconEnabled = a.getBoolean(2, false);
            }
            if (a.hasValue(3)) {
                target.logoEnabled = a.getBoolean(3, false);
            }
            if (a.hasValue(4)) {
                target.dividerEnabled = a.getBoolean(4, false);
            }
            if (a.hasValue(5)) {
                target.dividerColor = a.getColor(5, -1);
            }
            if (a.hasValue(6)) {
                // dividerMargin is the only attribute with a resource fallback. With null attrs it
                // is not touched and stays 0.
                target.dividerMargin = a.getDimensionPixelSize(6, -1);
            } else {
                target.dividerMargin = res.getDimensionPixelSize(R.dimen.default_divider_margin);
            }
            if (a.hasValue(7)) {
                target.title = a.getText(7);
            }
            if (a.hasValue(8)) {
                target.featureFlags = a.getInt(8, FLToolbar.FeatureFlags.UNSET);
            }

            // Must come after the last read, since recycle hands the TypedArray back to the
            // framework.
            a.recycle();
        }
    }

    protected boolean hasStyled(T target) {
        return lastStyledTargets.contains(target);
    }
}
