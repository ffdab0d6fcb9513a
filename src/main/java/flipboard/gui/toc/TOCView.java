package flipboard.gui.toc;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The tablet home: a flippable row of TOCPages. Page 0 holds the cover stories, the next pages
 * the user's other sections, nine tiles a page. A long press on a tile lifts it and turns on
 * editing, where the tiles show their delete badges.
 */
public class TOCView extends FlipTransitionViews {
    public static final Log log = TOCPage.log;
    private static final int COLUMNS = 3, ROWS = 3;

    public final DynamicGridLayout.DragManager dragManager;
    private final FlipboardActivity activity;
    private final List<Section> shownSections = new ArrayList<>();
    private boolean editing;
    private boolean menuOpen;
    private PopupMenu menu;

    public TOCView(FlipboardActivity activity) {
        super(activity, FlipboardApplication.instance.createFlipParams());
        this.activity = activity;
        dragManager = new DynamicGridLayout.DragManager(new DynamicGridLayout.DragLayer(activity));
        buildPages();
    }

    /** Lays out one tile per section again when the user's sections changed. */
    private void buildPages() {
        List<Section> sections = FlipboardManager.sharedInstance.currentUser.sections;
        if (sections.equals(shownSections)) {
            return;
        }
        shownSections.clear();
        shownSections.addAll(sections);
        int current = getCurrentViewIndex();
        while (getNumberOfPages() > 0) {
            removePageAt(0);
        }
        Section coverStories = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
        TOCPage page = new TOCPage(getContext(), 0, 1, 1);
        if (coverStories != null) {
            page.addView(new CoverStoryTileContainerTablet(getContext(), coverStories));
        }
        appendPage(page);
        int count = COLUMNS * ROWS;
        for (Section section : sections) {
            if (section == coverStories) {
                continue;
            }
            if (count == COLUMNS * ROWS) {
                page = new TOCPage(getContext(), getNumberOfPages(), COLUMNS, ROWS);
                appendPage(page);
                count = 0;
            }
            page.addView(new TileContainer(getContext(), section));
            count++;
        }
        setCurrentViewIndex(current);
        if (editing) {
            setEditing(true);
        }
    }

    /** The tile of the current page under the touch, or null. */
    private View tileAt(MotionEvent event) {
        View page = getPageView(getCurrentViewIndex());
        int[] pageLocation = new int[2], location = new int[2];
        page.getLocationInWindow(pageLocation);
        getLocationInWindow(location);
        int x = (int) event.getX() + location[0] - pageLocation[0], y = (int) event.getY() + location[1] - pageLocation[1];
        for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
            View tile = ((ViewGroup) page).getChildAt(i);
            if (x >= tile.getLeft() && x < tile.getRight() && y >= tile.getTop() && y < tile.getBottom()) {
                return tile;
            }
        }
        return null;
    }

    public final List<TOCPage> getPages() {
        List<TOCPage> pages = new ArrayList<>();
        for (int i = 0; i < getNumberOfPages(); i++) {
            pages.add((TOCPage) getPageView(i));
        }
        return pages;
    }

    /** Shows changed sections, and each tile's newest cover item. */
    public final void refreshTiles(boolean force) {
        if (force) {
            shownSections.clear();
        }
        buildPages();
        for (TOCPage page : getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                if (page.getChildAt(i) instanceof TileContainer) {
                    ((TileContainer) page.getChildAt(i)).refreshTOCItem();
                }
            }
        }
    }

    public final boolean isEditing() {
        return editing;
    }

    public final void startEditing() {
        setEditing(true);
    }

    public final void stopEditing() {
        setEditing(false);
    }

    private void setEditing(boolean editing) {
        this.editing = editing;
        for (TOCPage page : getPages()) {
            // the cover stories page has nothing to edit
            if (page.pageNumber > 0) {
                page.setState(editing ? DynamicGridLayout.State.editing : DynamicGridLayout.State.normal, true);
            }
        }
    }

    /** The menu of the page header: refresh, clear cache, compose, settings. */
    final void openMenu(View anchor) {
        menu = new PopupMenu(getContext(), anchor);
        menu.inflate(R.menu.toc_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return activity.onOptionsItemSelected(item);
            }
        });
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                menuOpen = false;
            }
        });
        menu.show();
        menuOpen = true;
    }

    public final boolean isMenuOpen() {
        return menuOpen;
    }

    public final void closeMenu() {
        if (menu != null) {
            menu.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(dragManager.dragLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (dragManager.dragLayer.getParent() != null) {
            ((ViewGroup) dragManager.dragLayer.getParent()).removeView(dragManager.dragLayer);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View dropTarget = dragManager.isDragging() && event.getActionMasked() == MotionEvent.ACTION_UP ? tileAt(event) : null;
        Object dragged = dragManager.draggedView;
        if (dragManager.onTouchEvent(event)) {
            // a tile let go over another one takes its place
            if (dropTarget instanceof TileContainer && dropTarget != dragged) {
                List<Section> sections = FlipboardManager.sharedInstance.currentUser.sections;
                FlipboardManager.sharedInstance.currentUser.moveSection(sections.indexOf(((TileContainer) dragged).getSection()), sections.indexOf(((TileContainer) dropTarget).getSection()), true);
                refreshTiles(false);
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getCurrentViewIndex() < getNumberOfPages()) {
            // a tile lifted from the current page is drawn at the same place in the drag layer
            int[] page = new int[2], layer = new int[2];
            getPageView(getCurrentViewIndex()).getLocationInWindow(page);
            dragManager.dragLayer.getLocationInWindow(layer);
            dragManager.offsetX = page[0] - layer[0];
            dragManager.offsetY = page[1] - layer[1];
        }
        return super.dispatchTouchEvent(event);
    }
}
