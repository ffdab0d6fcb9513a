/*
 * Connects ten widget fields of a VideoAdItemView to views looked up by id in the given source,
 * and returns an object that later clears them. bind fills every field in one pass through the
 * Finder. The returned InnerUnbinder keeps the target so that unbind can null the same ten fields
 * and then drop its own reference. Only the first unbind after a bind succeeds.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class VideoAdItemView$$ViewBinder<T extends VideoAdItemView> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is built first and holds the target that the lookups below fill in.
        InnerUnbinder unbinder = new InnerUnbinder(target);
        // findRequiredView throws if the source has no view with the id. castView then checks that
        // the found view fits the field's type. In both checks the quoted string names the field
        // in the error, so a layout missing any child stops binding at that field.
        target.promotedLabel = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886871, "field 'promotedLabel'"), 2131886871, "field 'promotedLabel'");
        target.videoFrame = (FrameLayout) finder.castView((View) finder.findRequiredView(source, 2131886866, "field 'videoFrame'"), 2131886866, "field 'videoFrame'");
        target.videoText = (LinearLayout) finder.castView((View) finder.findRequiredView(source, 2131886872, "field 'videoText'"), 2131886872, "field 'videoText'");
        target.playButton = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131886870, "field 'playButton'"), 2131886870, "field 'playButton'");
        target.videoView = (FLFlippableVideoView) finder.castView((View) finder.findRequiredView(source, 2131886868, "field 'videoView'"), 2131886868, "field 'videoView'");
        target.progressBar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, 2131886869, "field 'progressBar'"), 2131886869, "field 'progressBar'");
        target.fallbackImage = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886867, "field 'fallbackImage'"), 2131886867, "field 'fallbackImage'");
        target.title = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886873, "field 'title'"), 2131886873, "field 'title'");
        target.description = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886874, "field 'description'"), 2131886874, "field 'description'");
        target.callToActionView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886875, "field 'callToActionView'"), 2131886875, "field 'callToActionView'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends VideoAdItemView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target is nulled at the end of the first call, so a second unbind throws instead of
            // silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.promotedLabel = null;
            target.videoFrame = null;
            target.videoText = null;
            target.playButton = null;
            target.videoView = null;
            target.progressBar = null;
            target.fallbackImage = null;
            target.title = null;
            target.description = null;
            target.callToActionView = null;
            // Dropping the reference means a retained unbinder no longer keeps the view reachable.
            target = null;
        }
    }
}
