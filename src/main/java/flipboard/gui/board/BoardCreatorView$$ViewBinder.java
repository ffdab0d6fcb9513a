/*
 * Wires the views of a BoardCreatorView to its fields after its layout is inflated, and returns an
 * Unbinder that later clears them. bind looks up each required view, gives the bottom bar a
 * debounced click listener and reads the bar height in pixels. The InnerUnbinder keeps its own
 * reference to the bottom bar so that unbind can detach that listener after the target's fields
 * are nulled.
 */
package flipboard.gui.board;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class BoardCreatorView$$ViewBinder<T extends BoardCreatorView> implements ViewBinder
{
    /**
     * Holds the bound target until unbind; a second unbind call throws because target is then
     * null.
     */
    protected static class InnerUnbinder<T extends BoardCreatorView> implements Unbinder
    {
        View bottomBar;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.viewFlipper = null;
            target.searchBar = null;
            target.verticalsRecyclerView = null;
            target.titleTextView = null;
            target.relatedTopicsCloud = null;
            target.bottomBar = null;
            // Uses the unbinder's own copy of the bar, since target.bottomBar has just been set to
            // null.
            bottomBar.setOnClickListener(null);
            bottomBar = null;
            target = null;
        }
    }

    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        T view = (T) target;
        BoardCreatorView$$ViewBinder.InnerUnbinder<T> unbinder = new BoardCreatorView$$ViewBinder.InnerUnbinder<T>(view);
        view.viewFlipper = finder.castView(finder.findRequiredView(source, 2131886374, "field \'viewFlipper\'"), 2131886374, "field \'viewFlipper\'");
        view.searchBar = finder.castView(finder.findRequiredView(source, 2131886375, "field \'sectionSearchBar\'"), 2131886375, "field \'sectionSearchBar\'");
        view.verticalsRecyclerView = finder.castView(finder.findRequiredView(source, 2131886376, "field \'verticalsRecyclerView\'"), 2131886376, "field \'verticalsRecyclerView\'");
        view.titleTextView = finder.castView(finder.findRequiredView(source, 2131886377, "field \'titleTextView\'"), 2131886377, "field \'titleTextView\'");
        view.relatedTopicsCloud = finder.castView(finder.findRequiredView(source, 2131886378, "field \'relatedTopicsCloud\'"), 2131886378, "field \'relatedTopicsCloud\'");
        // The bar is needed both on the view and on the unbinder, so it is kept in a local rather
        // than cast straight into a field.
        View bottomBar = finder.findRequiredView(source, 2131886379, "field \'bottomBar\' and method \'onCreateBoardClick\'");
        view.bottomBar = bottomBar;
        unbinder.bottomBar = bottomBar;
        // Clicks go to BoardCreatorViewBottomBarClickListener, which reads the view's selection
        // state and creates the board.
        bottomBar.setOnClickListener(new BoardCreatorViewBottomBarClickListener(this, view));
        view.bottomBarHeight = finder.getContext(source).getResources().getDimensionPixelSize(2131689954);
        return unbinder;
    }
}
