/*
 * Wires a tile's view fields to the child views found by id in the given source and returns an
 * unbinder that clears those fields again. The title, image, message, gradient and spinner are
 * required lookups, while the hover stub and the three hover title views are optional. Optional
 * lookups matter because the tile binds itself a second time after inflating the stub. By then the
 * stub has left the hierarchy and the hover text views exist, so the second pass fills the hover
 * titles.
 */
package flipboard.gui.personal;

import android.view.View;
import android.view.ViewStub;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;

public class TocGridTile$$ViewBinder<T extends TocGridTile> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        T tile = target;
        InnerUnbinder unbinder = new InnerUnbinder(tile);
        // Each field takes a lookup and then a cast; the quoted field description is the text the
        // finder uses when a view is missing or has the wrong type.
        Object view = finder.findRequiredView(source, R.id.toc_grid_title, "field 'title'");
        tile.title = (FLTextView) finder.castView((View) view, R.id.toc_grid_title, "field 'title'");
        view = finder.findRequiredView(source, R.id.toc_grid_media, "field 'image'");
        tile.image = (FLMediaView) finder.castView((View) view, R.id.toc_grid_media, "field 'image'");
        view = finder.findRequiredView(source, R.id.toc_grid_message, "field 'message'");
        tile.message = (FLStaticTextView) finder.castView((View) view, R.id.toc_grid_message, "field 'message'");
        tile.gradient = (View) finder.findRequiredView(source, R.id.gradient, "field 'gradient'");
        Object spinnerView = finder.findRequiredView(source, R.id.toc_grid_busy, "field 'spinner'");
        tile.spinner = (FLBusyView) finder.castView((View) spinnerView, R.id.toc_grid_busy, "field 'spinner'");
        Object stubView = finder.findOptionalView(source, R.id.toc_grid_hover_container_viewstub, null);
        tile.hoverViewsStub = (ViewStub) finder.castView((View) stubView, R.id.toc_grid_hover_container_viewstub, "field 'hoverViewsStub'");
        // The three hover ids fill one array in order, so slot 0 holds the first text view, slot 1
        // the second and slot 2 the third.
        FLStaticTextView[] hoverTitleViews = new FLStaticTextView[3];
        hoverTitleViews[0] = (FLStaticTextView) finder.findOptionalView(source, R.id.toc_grid_hover_text1, "field 'hoverTitles'");
        hoverTitleViews[1] = (FLStaticTextView) finder.findOptionalView(source, R.id.toc_grid_hover_text2, "field 'hoverTitles'");
        hoverTitleViews[2] = (FLStaticTextView) finder.findOptionalView(source, R.id.toc_grid_hover_text3, "field 'hoverTitles'");
        tile.hoverTitles = Utils.arrayOf(hoverTitleViews);
        return unbinder;
    }

    /**
     * Holds the tile only until unbind, so the unbinder keeps no reference to it afterwards.
     */
    protected static class InnerUnbinder<T extends TocGridTile> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind throws, because the target is nulled at the end of the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.title = null;
            target.image = null;
            target.message = null;
            target.gradient = null;
            target.spinner = null;
            target.hoverViewsStub = null;
            target.hoverTitles = null;
            target = null;
        }
    }
}
