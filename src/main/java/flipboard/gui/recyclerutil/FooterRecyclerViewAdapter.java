package flipboard.gui.recyclerutil;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter whose last row is a footer after the regular rows. The footer has its own
 * view type, below all the regular types.
 */
public abstract class FooterRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    static final int FOOTER_VIEW_TYPE = Integer.MIN_VALUE;

    public abstract int getRegularItemCount();

    public abstract int getRegularItemViewType(int position);

    public abstract VH onCreateRegularViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRegularViewHolder(VH holder, int position);

    public abstract VH onCreateFooterViewHolder(ViewGroup parent);

    @Override
    public int getItemCount() {
        return getRegularItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getRegularItemCount() ? FOOTER_VIEW_TYPE : getRegularItemViewType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == FOOTER_VIEW_TYPE ? onCreateFooterViewHolder(parent) : onCreateRegularViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (position < getRegularItemCount()) {
            onBindRegularViewHolder(holder, position);
        }
    }
}
