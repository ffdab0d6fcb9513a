/*
 * Barber styler for HomeFeedCoverItem that reads the showItemImage and showLogo flags from XML
 * attributes. Every target is added to lastStyledTargets before the null check on attrs, so
 * hasStyled reports true for it even when no attributes were read.
 */
package flipboard.gui.section.cover;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class HomeFeedCoverItem$$Barbershop<T extends HomeFeedCoverItem> implements Barber.IBarbershop<T> {
  /**
   * Indices into the styleable array passed to style, in that array's declared order.
   */
  private static final int STYLEABLE_HomeFeedCoverItem_showItemImage = 0;
  private static final int STYLEABLE_HomeFeedCoverItem_showLogo = 1;

  protected WeakHashSet lastStyledTargets = new WeakHashSet();

  @Override public void style(final T target, AttributeSet attrs, int[] styleable, int theme_res_id, int theme_fallback) {
    lastStyledTargets.add(target);

    if (null == attrs) {
      return;
    }

    TypedArray typedArray = target.getContext().obtainStyledAttributes(attrs, styleable, theme_res_id, theme_fallback);

    // A flag is only written when its attribute is present; otherwise the field keeps its current
    // value.
    if (typedArray.hasValue(STYLEABLE_HomeFeedCoverItem_showItemImage)) {
      target.showItemImage = typedArray.getBoolean(STYLEABLE_HomeFeedCoverItem_showItemImage, false);
    }

    if (typedArray.hasValue(STYLEABLE_HomeFeedCoverItem_showLogo)) {
      target.showLogo = typedArray.getBoolean(STYLEABLE_HomeFeedCoverItem_showLogo, false);
    }

    // recycle hands the TypedArray back to the framework, so it must not be read afterwards.
    typedArray.recycle();
  }

  protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
