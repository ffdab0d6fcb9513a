package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

/**
 * Styles an FLTextView from XML: index 0 of the styleable is the font name (fontStyle), and the
 * android textStyle value is kept in styleAttribute.
 */
public class FLTextView$$Barbershop<T extends FLTextView> implements Barber.IBarbershop<T> {
  protected WeakHashSet lastStyledTargets = new WeakHashSet();

  @Override
  public void style(T target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {
    lastStyledTargets.add(target);
    if (attrs == null) return;
    TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);
    if (a.hasValue(0)) {
      target.fontStyle = a.getString(0);
    }
    a.recycle();
    target.styleAttribute = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
  }

  protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
