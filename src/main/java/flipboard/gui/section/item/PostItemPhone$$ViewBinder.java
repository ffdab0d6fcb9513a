/*
 * Wires a PostItemPhone's view fields to its child views, found by resource id, and reads three
 * pixel dimensions into it. It returns an unbinder that later clears those view references. bind
 * must run after the target's children exist; PostItemPhone calls ButterKnife.bind only after
 * inflating its layout. Each unbinder holds the target until its single allowed unbind.
 */
package flipboard.gui.section.item;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;

public class PostItemPhone$$ViewBinder<T extends PostItemPhone> implements ViewBinder<T> {
    
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created up front around the same target, so unbind later clears exactly the
    // fields assigned below.
    PostItemPhone$$ViewBinder.InnerUnbinder<T> unbinder = new PostItemPhone$$ViewBinder.InnerUnbinder<>(target);

    View view;
    // Each pair looks a child up as required and then casts it to the field's type. The quoted
    // text names the field so a lookup or cast failure can say which one.
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.titleView = (FLStaticTextView) finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.attribution_item_excerpt, "field 'excerpt'");
    target.excerptView = (FLStaticTextView) finder.castView(view, R.id.attribution_item_excerpt, "field 'excerpt'");
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.imageGroup = (FLMediaViewGroup) finder.castView(view, R.id.image, "field 'image'");
    view = finder.findRequiredView(source, R.id.image_attribution_text, "field 'imageAttribution'");
    target.imageAttributionView = (FLStaticTextView) finder.castView(view, R.id.image_attribution_text, "field 'imageAttribution'");
    view = finder.findRequiredView(source, R.id.gradient_view, "field 'gradient'");
    // The two gradient views and the caret wrapper are kept as plain Views, so they are assigned
    // without a cast.
    target.gradientView = view;
    view = finder.findRequiredView(source, R.id.gradient_view_top_half, "field 'gradientTopHalf'");
    target.gradientTopHalfView = view;
    view = finder.findRequiredView(source, R.id.caret_wrapper, "field 'caretWrapper'");
    target.caretWrapper = view;
    view = finder.findRequiredView(source, R.id.caret_icon, "field 'caretIcon'");
    target.caretIcon = (FLChameleonImageView) finder.castView(view, R.id.caret_icon, "field 'caretIcon'");
    view = finder.findRequiredView(source, R.id.topic_tag, "field 'topicTagView'");
    target.topicTagView = (TopicTagView) finder.castView(view, R.id.topic_tag, "field 'topicTagView'");
    view = finder.findRequiredView(source, R.id.video_icon, "field 'videoIcon'");
    target.videoIconView = (ImageView) finder.castView(view, R.id.video_icon, "field 'videoIcon'");
    // The dimensions come from the source's context resources as whole pixel sizes and fill
    // gutter, topicMargin and bleedInset, which the target's measure and layout code use as
    // spacing.
    Resources res = finder.getContext(source).getResources();
    target.gutter = res.getDimensionPixelSize(2131689558);
    target.topicMargin = res.getDimensionPixelSize(2131689556);
    target.bleedInset = res.getDimensionPixelSize(2131689525);
    return unbinder;
  }

  /**
   * Holds the target until unbind. Only the ten view fields are nulled; the three dimension ints
   * keep their values.
   */
  protected static class InnerUnbinder<T extends PostItemPhone> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // A second call throws, because the last step below clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.titleView = null;
        target.excerptView = null;
        target.imageGroup = null;
        target.imageAttributionView = null;
        target.gradientView = null;
        target.gradientTopHalfView = null;
        target.caretWrapper = null;
        target.caretIcon = null;
        target.topicTagView = null;
        target.videoIconView = null;
        // Dropping the reference releases the view and also marks this unbinder as used.
        target = null;
    }
  }
}
