/*
 * A pager adapter that shows one media view per item. Each page is created on demand in
 * instantiateItem, loaded with the image that the subclass's getImage returns for that item, added
 * to the container and returned as its own key. destroyItem removes that view again, and
 * isViewFromObject matches pages by identity.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import flipboard.model.Image;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one {@link FLMediaView} per item, loaded with the {@link Image} returned by {@link #getImage(Object)}.
 */
public abstract class SimpleFLMediaViewAdapter<T> extends PagerAdapter {
    /**
     * Holds its own copy of the items taken in the constructor, so later changes to the caller's
     * list are not seen by the pager.
     */
    private final List<T> items = new ArrayList<>();
    /**
     * Maps each live page position to its view; entries are added in instantiateItem and removed
     * in destroyItem.
     */
    private SparseArray<View> viewsByPosition = new SparseArray<>();

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        T item = items.get(position);
        FLMediaView flMediaView = new FLMediaView(container.getContext());
        flMediaView.setBackgroundResource(2131820564);
        Load.newLoader(container.getContext()).load(getImage(item)).intoMediaView(flMediaView);
        viewsByPosition.put(position, flMediaView);
        container.addView(flMediaView);
        // The view itself serves as the page key, which is why isViewFromObject compares by
        // identity.
        return flMediaView;
    }

    public SimpleFLMediaViewAdapter(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Subclasses map each item to the image shown on its page.
     */
    public abstract Image getImage(T item);

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        viewsByPosition.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
