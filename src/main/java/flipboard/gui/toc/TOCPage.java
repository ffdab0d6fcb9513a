package flipboard.gui.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import flipboard.app.R;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Log;

/**
 * One page of the tablet table of contents: a header with the content guide, account and menu
 * buttons over a grid of section tiles.
 */
public class TOCPage extends DynamicGridLayout {
    public static final Log log = Log.forName("toc");
    public static final Log hoverLog = Log.forName("hover");

    public final int pageNumber;
    private final View offlineView;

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

    /** The S Pen hover preview over this page; this build shows none. */
    public TOCSectionPreview getLatestSectionPreview() {
        return null;
    }

    public void setNetworkAvailable(boolean available) {
        offlineView.setVisibility(available ? GONE : VISIBLE);
    }
}
