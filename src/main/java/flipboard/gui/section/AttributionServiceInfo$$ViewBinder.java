/*
 * Connects an AttributionServiceInfo to its inflated children. bind asks the finder for each
 * required child in the source view, casts it and stores it in the target's public caret and
 * reason fields, then returns an unbinder that holds the target. unbind clears those three fields
 * and drops the target, so a second unbind throws IllegalStateException.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;

public class AttributionServiceInfo$$ViewBinder<T extends AttributionServiceInfo> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, final Object target, Object source) {
    AttributionServiceInfo attributionServiceInfo = (AttributionServiceInfo) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(attributionServiceInfo);
    // Each lookup passes a description naming the field, which the finder uses in its reports when
    // a child is missing or has the wrong type.
    attributionServiceInfo.caretIcon = (FLChameleonImageView) finder.castView(
        (View) finder.findRequiredView(source, 2131886334, "field 'caretIcon'"),
        2131886334,
        "field 'caretIcon'"
    );
    attributionServiceInfo.caretIconWrapper = (View) finder.findRequiredView(
        source,
        2131886333,
        "field 'caretIconWrapper'"
    );

    attributionServiceInfo.reasonTextField = (FLTextView) finder.castView(
        (View) finder.findRequiredView(
            source,
            2131886322,
            "field 'reasonTextField'"
        ),
        2131886322,
        "field 'reasonTextField'"
    );
    return unbinder;
  }

  protected static class InnerUnbinder<T extends AttributionServiceInfo> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // The target is nulled at the end of unbind, which is what lets this check reject a
        // repeated call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.caretIcon = null;
        target.caretIconWrapper = null;
        target.reasonTextField = null;
        target = null;
    }
  }
}
