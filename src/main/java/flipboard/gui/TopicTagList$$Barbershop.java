package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class TopicTagList$$Barbershop<T extends TopicTagList> implements Barber.IBarbershop<T> {
  protected WeakHashSet lastStyledTargets = new WeakHashSet();

  /**
   * Will style target in attrs context with attrs attributes.
   *
   * @param target object to be styled
   * @param attrs attributes source
   * @param attrsKey styleable key
   * @param defStyleAttr the attributes for default style
   * @param defStyleRes the resid for default style
   *
   */
  @Override
  public void style(T target, AttributeSet attrs, int[] attrsKey, int defStyleAttr, int defStyleRes) {
    // Recorded even when attrs is null, so hasStyled is true after any style call.
    lastStyledTargets.add(target);
    // Without attributes the target keeps its field defaults, so TopicTagList gravity stays
    // CENTER.
    if (attrs == null) return;
    Context context = target.getContext();
    TypedArray ta = context.obtainStyledAttributes(attrs, attrsKey, defStyleAttr, defStyleRes);
    // Index 0 of the styleable is the gravity attribute. The -1 fallback is never returned because
    // hasValue is checked first.
    if (ta.hasValue(0)) {
      target.gravity = ta.getInt(0, -1);
    }
    // TypedArray must be recycled after use and not read afterwards.
    ta.recycle();
  }

  /**
   * Returns true if the target has been styled.
   * @param target object to be checked
   * @return true if the target has been styled
   */
  protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
