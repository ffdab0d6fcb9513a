package flipboard.gui.section.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLDynamicGridView;
import flipboard.gui.FLMediaView;
import flipboard.model.Magazine;
import flipboard.service.Section;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows magazines as tiles in a grid (cover, title, public or private), optionally ending with a
 * tile to create one; taps go to the listener.
 */
public class MagazineGridComponent {
    public enum SelectionMode {
        DISABLED
    }

    public interface OnMagazineSelectedListener {
        void onMagazineSelected(Magazine magazine);

        void onCreateMagazineRequested();
    }

    /** The item that stands for the create tile */
    static final Object CREATE_TILE = new Object();

    final FLDynamicGridView gridView;
    public OnMagazineSelectedListener onMagazineSelectedListener;
    int tileBackground;
    int labelColor;
    private int itemCount;

    public MagazineGridComponent(FLDynamicGridView gridView) {
        this.gridView = gridView;
        ButterKnife.bind(this, gridView);
        gridView.setViewAdapter(new FLDynamicGridView.ViewAdapter() {
            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public void onItemMoved(int fromPosition, Object fromItem, int toPosition, Object toItem) {
            }

            @Override
            public int getItemViewType(Object item) {
                return 0;
            }

            @Override
            public View getView(int position, Object item, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.magazine_grid_tile, null);
                MagazineTileHolder holder = (MagazineTileHolder) view.getTag();
                if (holder == null) {
                    holder = new MagazineTileHolder();
                    ButterKnife.bind(holder, view);
                    view.setTag(holder);
                }
                holder.bind(MagazineGridComponent.this, item);
                return view;
            }

            @Override
            public void onItemClick(Object item) {
                if (onMagazineSelectedListener == null) {
                    return;
                }
                if (item == CREATE_TILE) {
                    onMagazineSelectedListener.onCreateMagazineRequested();
                } else {
                    onMagazineSelectedListener.onMagazineSelected((Magazine) item);
                }
            }

            @Override
            public boolean isDraggable(Object item) {
                return false;
            }
        });
    }

    public final void setHeaderView(View headerView) {
        gridView.setHeaderView(headerView);
    }

    public final void setMagazines(List<Magazine> magazines, boolean showCreateTile, SelectionMode selectionMode) {
        List<Object> items = new ArrayList<Object>(magazines);
        if (showCreateTile) {
            items.add(CREATE_TILE);
        }
        itemCount = items.size();
        gridView.setItems(items);
    }

    /** Scrolls to the first magazine, below the header row. */
    public final void scrollToMagazines() {
        gridView.smoothScrollToPosition(gridView.adapter.headerView != null ? gridView.columns : 0);
    }

    /** Scrolls to the newest magazine, the last one before the create tile. */
    public final void scrollToLastMagazine() {
        gridView.smoothScrollToPosition(gridView.adapter.getCount() - 1);
    }

    static class MagazineTileHolder {
        FLMediaView imageView;
        TextView titleTextView;
        ImageView icon;
        TextView typeTextView;

        final void bind(MagazineGridComponent component, Object item) {
            imageView.setBackgroundColor(component.tileBackground);
            titleTextView.setTextColor(component.labelColor);
            imageView.reset();
            if (item == CREATE_TILE) {
                titleTextView.setText(R.string.create_magazine_tile);
                icon.setImageResource(R.drawable.magazine_tile_create);
                typeTextView.setText(null);
                return;
            }
            Magazine magazine = (Magazine) item;
            titleTextView.setText(magazine.title);
            boolean isPrivate = magazine.magazineVisibility == Section.MagazineVisibility.privateMagazine;
            icon.setImageResource(isPrivate ? R.drawable.magazine_tile_private : 0);
            typeTextView.setText(isPrivate ? R.string.magazine_tile_private : R.string.magazine_tile_public);
            if (magazine.image != null) {
                Load.newLoader(imageView.getContext()).load(magazine.image).intoMediaView(imageView);
            } else if (magazine.imageURL != null) {
                Load.newLoader(imageView.getContext()).load(magazine.imageURL).intoMediaView(imageView);
            } else if (magazine.defaultMagazineDrawableId != 0) {
                imageView.setImageResource(magazine.defaultMagazineDrawableId);
            }
        }
    }
}
