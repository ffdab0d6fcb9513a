package flipboard.gui.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.samsung.spen.OnSamsungViewListener;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;
import flipboard.util.Log;

/**
 * One page of the tablet table of contents: a header with the content guide, account and menu
 * buttons over a grid of section tiles.
 */
public class TOCPage extends DynamicGridLayout implements OnSamsungViewListener {
    public static final Log log = Log.forName("toc");
    public static final Log hoverLog = Log.forName("hover");

    public final int pageNumber;
    private final View offlineView;
    private TOCSectionPreview sectionPreview;

    public TOCPage(Context context, int pageNumber, int columns, int rows) {
        super(context, columns, rows);
        this.pageNumber = pageNumber;
        header = LayoutInflater.from(context).inflate(R.layout.toc_page_header, this, false);
        addView(header);
        offlineView = header.findViewById(R.id.toc_offline);
        header.findViewById(R.id.toc_menu_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtil.findParent(view, TOCView.class).openMenu(view);
            }
        });
    }

    /** The S Pen hover preview over this page, or null. */
    public TOCSectionPreview getLatestSectionPreview() {
        return sectionPreview;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof TileContainer) {
            ((TileContainer) child).setSPenHoverListener(this);
        }
    }

    /** Shows a preview of the hovered tile's section over the tile: its title and first items. */
    @Override
    public void onHoverEnter(View tile) {
        removeSectionPreview();
        Section section = ((TileContainer) tile).getSection();
        TOCSectionPreview preview = (TOCSectionPreview) LayoutInflater.from(getContext()).inflate(R.layout.toc_section_preview, null);
        preview.setSection(section);
        preview.setAnchor(tile);
        preview.setSPenHoverListener(this);
        preview.setIsCoverStories(tile instanceof CoverStoryTileContainerTablet);
        preview.title.setText(section.getDisplayTitle());
        for (int i = 0; section.items != null && i < section.items.size() && i < 3; i++) {
            TOCSectionPreview.SectionPreviewItem item = new TOCSectionPreview.SectionPreviewItem(section.items.get(i));
            FLStaticTextView row = (FLStaticTextView) LayoutInflater.from(getContext()).inflate(R.layout.toc_section_preview_item, preview.itemContainer, false);
            row.setText(item.author == null ? item.displayTitle : item.displayTitle + "\n" + item.author);
            preview.itemContainer.addView(row);
        }
        if (section.tocItem != null && section.tocItem.getImage() != null) {
            Load.newLoader(getContext()).load(section.tocItem.getImage()).intoMediaView(preview.mediaView);
        }
        ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
        int[] at = AndroidUtil.getRelativeLocation(tile, content, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tile.getWidth(), tile.getHeight());
        params.leftMargin = at[0];
        params.topMargin = at[1];
        content.addView(preview, params);
        TOCSectionPreview.fadeIn(preview);
        sectionPreview = preview;
    }

    /** Takes the preview away, unless the pen went from the tile onto the preview. */
    @Override
    public void onHoverExit(View view) {
        if (sectionPreview != null && !sectionPreview.hovering) {
            removeSectionPreview();
        }
    }

    private void removeSectionPreview() {
        TOCSectionPreview preview = sectionPreview;
        // cleared first: a preview taken away under the pen tells of its hover exit once more
        sectionPreview = null;
        if (preview != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
    }

    public void setNetworkAvailable(boolean available) {
        offlineView.setVisibility(available ? GONE : VISIBLE);
    }
}
