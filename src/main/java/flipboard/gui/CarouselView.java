/*
 * Hosts a ViewPager of carousel pages, optionally with a PagerIndicatorStrip above it, and sizes
 * each page from the view's height and two ratios read from XML attributes. Pages come either from
 * setViewAdapter() followed by setItems(), which feed the inner CarouselAdapter, or directly from
 * setAdapter(). Measuring stores pageWidth and pageHeight. The adapter passes these to
 * CarouselTile pages, and the page transformer uses them to shift tiles as they scroll. Page
 * changes drive the indicator and the OnPageSelectedListener, while resume() and pause() start and
 * stop a timed auto-advance posted on this view.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.RecycleBin;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends FLViewGroup implements ViewPager.OnPageChangeListener, FLViewIntf {
    private final CarouselAdapter adapter = new CarouselAdapter();
    private FlipboardActivity activity;
    int pageHeight;
    int pageWidth;
    private OnPageSelectedListener pageSelectedListener;
    /**
     * Starts at Integer.MIN_VALUE rather than 0, so the first non-zero onVisibilityChanged() call
     * doesn't restore gestures.
     */
    private int lastScrollState = Integer.MIN_VALUE;
    private float heightRatio;
    private PagerIndicatorStrip indicator;
    private float widthRatio;
    private SyncedViewPager viewPager;
    private Runnable autoAdvance;

    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The context must be a FlipboardActivity, since gesture suspension in
        // onVisibilityChanged() goes through it.
        this.activity = (FlipboardActivity) context;
        int defaultPageMargin = AndroidUtil.dpToPx(0.0f, context);
        float widthRatio = 1.0f;
        float heightRatio = 1.0f;
        int pageMargin = defaultPageMargin;
        boolean showIndicator = false;
        if (attrs != null) {
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            // Both ratios are clamped to 0..1; for example, an attribute value of 1.5 becomes 1.0
            // and -0.2 becomes 0.0.
            widthRatio = JavaUtil.clamp(attr.getFloat(0, 1.0f), 0.0f, 1.0f);
            heightRatio = JavaUtil.clamp(attr.getFloat(1, 1.0f), 0.0f, 1.0f);
            pageMargin = attr.getDimensionPixelSize(2, defaultPageMargin);
            showIndicator = attr.getBoolean(3, false);
            attr.recycle();
        }
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        setPadding(0, 0, 0, 0);
        this.viewPager = new SyncedViewPager(context);
        this.viewPager.setPageMargin(pageMargin);
        this.viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.viewPager.setOnPageChangeListener(this);
        addView(this.viewPager);
        if (showIndicator) {
            this.indicator = new PagerIndicatorStrip(context);
            this.indicator.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            addView(this.indicator);
        }
        this.viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    public final void syncWith(SyncedViewPager viewPager) {
        // This pager is linked to the given one, with sync turned on here and off on the other
        // pager.
        this.viewPager.setViewPager(viewPager);
        this.viewPager.setSyncEnabled(true);
        viewPager.setSyncEnabled(false);
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = MeasureSpec.getSize(heightSpec);
        int availableHeight = height;
        if (this.indicator != null) {
            measureChildWithMargins(this.indicator, widthSpec, 0, heightSpec, 0);
            // Twice the indicator's height is taken off, reserving a band above and below the
            // pages.
            availableHeight -= this.indicator.getMeasuredHeight() * 2;
        }
        // pageWidth comes from pageHeight, not from the width spec. Height 1000 with a 30px
        // indicator leaves 940, heightRatio 0.8 gives pageHeight 752, and widthRatio 0.5 then
        // gives pageWidth 376.
        this.pageHeight = (int) (((float) availableHeight) * this.heightRatio);
        this.pageWidth = (int) (((float) this.pageHeight) * this.widthRatio);
        // The pager itself still gets the full width and full height exactly; only the page size
        // fields use the reduced height.
        this.viewPager.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        super.onMeasure(widthSpec, heightSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The indicator is laid out at the top, and the value this returns is used as the band
        // size. The pager is then centred in what remains: height 1000, top2 40 and a 900px pager
        // give 40 + (920 - 900) / 2 = 50.
        int top2 = layoutChildFromTop(this.indicator, 0, 0, right - left, 17);
        layoutChildFromTop(this.viewPager, top2 + (((bottom - top) - (top2 * 2)) - this.viewPager.getMeasuredHeight()) / 2, 0, right - left, 17);
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.adapter.viewAdapter = viewAdapter;
        // The inner adapter is installed only here, so setItems() needs this call first. Up to two
        // pages on each side of the current one are kept alive.
        this.viewPager.setAdapter(this.adapter);
        this.viewPager.setOffscreenPageLimit(2);
    }

    /** Shows the pages of the given adapter (the content guide's spotlight cards) instead. */
    public void setAdapter(PagerAdapter pagerAdapter) {
        this.viewPager.setAdapter(pagerAdapter);
        if (this.indicator != null) {
            this.indicator.setIndicatorCount(pagerAdapter.getCount());
        }
    }

    /** Moves on to the next page, after the last back to the first, every intervalMillis until pause(). */
    public void resume(final long intervalMillis) {
        // pause() first removes any earlier auto-advance, so only one runnable is pending at a
        // time.
        pause();
        autoAdvance = new Runnable() {
            @Override
            public void run() {
                int count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
                // With 0 or 1 pages nothing moves, yet the runnable still reschedules itself.
                if (count > 1) {
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                }
                postDelayed(this, intervalMillis);
            }
        };
        postDelayed(autoAdvance, intervalMillis);
    }

    public void pause() {
        removeCallbacks(autoAdvance);
    }

    public void setItems(List items) {
        CarouselAdapter carouselAdapter = this.adapter;
        if (carouselAdapter.viewAdapter == null) {
            throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
        }
        // The items are copied into the adapter's own list rather than keeping the caller's list.
        carouselAdapter.items.clear();
        carouselAdapter.items.addAll(items);
        carouselAdapter.notifyDataSetChanged();
        if (this.indicator != null) {
            this.indicator.setIndicatorCount(this.adapter.getCount());
            this.indicator.setSelectedIndex(0);
        }
        // The first page is reported as selected. onPageSelected() stays silent when the list is empty.
        onPageSelected(0);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    public final void onPageScrolled(int page, float offset, int offsetPixels) {
        if (this.indicator != null) {
            // The indicator follows the nearest page. Page 2 with offset 0.6 gives (int) 3.1 = 3,
            // while offset 0.4 gives (int) 2.9 = 2.
            this.indicator.setSelectedIndex((int) ((((float) page) + offset) + 0.5f));
        }
    }

    public final void onPageSelected(int selectedPage) {
        // The item passed comes from the inner CarouselAdapter, so after setAdapter() with an
        // empty inner list nothing is reported.
        if (this.pageSelectedListener != null && this.adapter.getCount() > 0) {
            this.pageSelectedListener.onPageSelected(selectedPage, this.adapter.getItem(selectedPage));
        }
    }

    public final void onPageScrollStateChanged(int state) {
    }

    public final void onVisibilityChanged(boolean dragging, int scrollState) {
        // Scroll state 0 suspends the activity's gestures. The first non-zero state after a 0
        // restores the saved gesture setting if gestures are still suspended.
        if (scrollState == 0) {
            this.activity.suspendGestures();
        } else if (this.lastScrollState == 0) {
            FlipboardActivity activity = this.activity;
            if (activity.gesturesSuspended) {
                activity.gesturesEnabled = activity.savedGesturesEnabled;
                activity.gesturesSuspended = false;
            }
        }
        this.lastScrollState = scrollState;
    }

    public interface CarouselTile {
        void setOffsets(int i, int i2);

        void setProgress(float f);
    }

    public interface OnPageSelectedListener<T> {
        void onPageSelected(int i, T t);
    }

    public interface ViewAdapter<T> {
        View getView(T t, int i, View view, ViewGroup viewGroup);

        int getViewType(int i);
    }

    class CarouselAdapter extends PagerAdapter {
        final List items = new ArrayList();
        /**
         * Recycled page views are kept per view type; destroyItem() recycles under the same key
         * that instantiateItem() obtains with.
         */
        private final RecycleBin<Integer> viewRecycler = new RecycleBin(10, 3);
        CarouselView.ViewAdapter viewAdapter;

        CarouselAdapter() {
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            // Whatever the bin returns for this position's view type is passed to the ViewAdapter
            // as the view to reuse.
            View inflatedView = this.viewAdapter.getView(item, position, (View) this.viewRecycler.obtain(Integer.valueOf(this.viewAdapter.getViewType(position)), View.class), container);
            // Tiles learn the page size stored by onMeasure(), so a tile created before the first
            // measure gets zeros.
            if (inflatedView instanceof CarouselTile) {
                ((CarouselTile) inflatedView).setOffsets(CarouselView.this.pageWidth, CarouselView.this.pageHeight);
            }
            container.addView(inflatedView);
            return inflatedView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            getItem(position);
            // The view type is looked up again by position, so it has to match the type used when
            // the view was created.
            this.viewRecycler.recycle(Integer.valueOf(this.viewAdapter.getViewType(position)), object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object key) {
            return view == key;
        }
    }

    class CarouselPageTransformer implements ViewPager.PageTransformer {
        CarouselPageTransformer() {
        }

        @Override
        public final void transformPage(View view, float position) {
            if (view instanceof CarouselTile) {
                // The shift grows with the distance from the centre. View width 600 and pageWidth
                // 376 give (224 * 2) / 3 = 149 in integer math, so position 0.5 moves the tile by
                // -74.5 px.
                view.setTranslationX((float) (((view.getWidth() - CarouselView.this.pageWidth) * 2) / 3) * (-position));
                ((CarouselTile) view).setProgress(position);
            }
        }
    }
}
