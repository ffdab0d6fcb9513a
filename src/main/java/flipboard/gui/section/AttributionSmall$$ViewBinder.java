/*
 * Fills an AttributionSmall's title, topic tag and flip button fields. bind looks up each required
 * child in the source view, casts it to the field's type and assigns it, then returns an unbinder
 * that holds the target. unbind nulls those three fields and the target, so calling it twice
 * throws IllegalStateException.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;

public class AttributionSmall$$ViewBinder<T extends AttributionSmall> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, final Object target, Object source) {
    AttributionSmall attributionSmall = (AttributionSmall) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(attributionSmall);
    // Each lookup passes a description naming the field, which the finder uses in its reports when
    // a child is missing or has the wrong type.
    attributionSmall.titleTextView = (FLTextView) finder.castView(
        (View) finder.findRequiredView(
            source,
            2131886324,
            "field 'titleTextView'"
        ),
        2131886324,
        "field 'titleTextView'"
    );
    attributionSmall.topicTagView = (TopicTagView) finder.castView(
        (View) finder.findRequiredView(
            source,
            2131886336,
            "field 'topicTagView'"
        ),
        2131886336,
        "field 'topicTagView'"
    );
    attributionSmall.flipButton = (FLChameleonImageView) finder.castView(
        (View) finder.findRequiredView(
            source,
            2131886335,
            "field 'flipButton'"
        ),
        2131886335,
        "field 'flipButton'"
    );
    return unbinder;
  }

  protected static class InnerUnbinder<T extends AttributionSmall> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // The target is nulled last, which is what lets this check catch a repeated unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.titleTextView = null;
        target.topicTagView = null;
        target.flipButton = null;
        target = null;
    }
  }
}
