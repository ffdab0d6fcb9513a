package flipboard.flip;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a FlipView, in the manner of a pager adapter: instantiateItem adds the
 * page view to the container and returns the object that stands for it.
 */
public abstract class FlipAdapter {
	final DataSetObservable observable = new DataSetObservable();

	public abstract int getCount();

	/**
	 * The new position of a page object after a data change, -2 when it is gone and -1 when it is
	 * unchanged.
	 */
	public abstract int getItemPosition(Object object);

	public abstract Object instantiateItem(ViewGroup container, int index);

	public abstract void destroyItem(ViewGroup container, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
