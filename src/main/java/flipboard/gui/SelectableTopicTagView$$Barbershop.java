/*
 * Applies XML attributes to a SelectableTopicTagView: the selected and unselected background
 * resource ids and the selected text colour, read by index from the styleable array passed in. It
 * extends the FLTextView styler and records each target in the shared lastStyledTargets set, which
 * hasStyled checks.
 */
package flipboard.gui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class SelectableTopicTagView$$Barbershop<T extends SelectableTopicTagView>
        extends FLTextView$$Barbershop<T> {
  @Override public void style(final T target, final AttributeSet attrs, final int[] styleable,
      final int defStyleAttr, final int defStyleRes) {
    // A target that is not yet in lastStyledTargets is handed to the superclass styling and
    // nothing below runs for it.
    if (!super.hasStyled(target)) {
      super.style(target, attrs, styleable, defStyleAttr, defStyleRes);
      return;
    }
    lastStyledTargets.add(target);
    if (attrs != null) {
      Resources resources = target.getContext().getResources();
      TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);

      // Indices 0 to 2 are positions in the styleable array passed in; a missing attribute falls
      // back to a default resource id or colour.
      target.selectedBackgroundRes = a.getResourceId(0, 2130837977);

      target.unselectedBackgroundRes = a.getResourceId(1, 2130838059);

      if (a.hasValue(2)) {
        target.selectedTextColor = (int) a.getColor(2, -1);
      } else {
        target.selectedTextColor = (int) resources.getColor(2131820874);
      }

      // Recycling returns the TypedArray to the framework's pool; it must not be read after this
      // call.
      a.recycle();
    }
  }

  @Override protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
