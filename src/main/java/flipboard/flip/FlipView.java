/*
 * Stacks adapter-supplied pages as wrapped children of a FrameLayout and turns them like leaves in
 * response to drags, D-pad keys or calls to goToPage. Each wrapper has a progress from 0 to
 * Utils.MAX_PROGRESS: pages before currentIndex are held at MAX_PROGRESS, and pages after it have
 * maxProgress 0. onInterceptTouchEvent decides when a drag becomes a flip, onTouchEvent maps
 * finger movement to the progress of currentPageWrapper, and settle animates that page to 0 or
 * MAX_PROGRESS and moves currentIndex. The shared state is pages (index to adapter object),
 * currentIndex (-1 means the over-flip start page, -2 means none), flipState and
 * childDrawingOrder, which is rebuilt after each load, recycle or index change so the fully
 * visible page is drawn last. Only pages within offscreenPageLimit of the current index are kept;
 * the others are destroyed through the adapter.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Every child is a PageWrapper, which is why the add and remove overloads are narrowed to the
 * single-view forms further down.
 */
public class FlipView extends FrameLayout implements ViewPagerInterface {
	/**
	 * Obtained in onAttachedToWindow and recycled in onDetachedFromWindow, so touch handling
	 * relies on the view being attached.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Minimum velocity to initiate a fling, in pixels per second. Depends on density.
	 */
	private int minFlingVelocity;

	/**
	 * Velocity above which a drag is settled at once. Depends on density.
	 */
	private int flingThreshold;
	private float touchSlop;

	/**
	 * Where the gesture began; the direction and the touch-slop test both compare against this
	 * point.
	 */
	private float touchDownX, touchDownY;
	/**
	 * Reference point for turning movement into progress; it is reset when progress is clamped, so
	 * later movement is measured from the clamp.
	 */
	private float lastTouchX, lastTouchY;

	/**
	 * Progress of the dragged page when the flip began; each move event adds its angle to this
	 * value.
	 */
	private float flipStartProgress;
	private boolean flipBackward;
	private boolean flipping;

	/**
	 * Optional static pages placed before the first and after the last adapter page. They are
	 * added without the shared animation listener and are skipped by findWrapper.
	 */
	private PageWrapper overFlipStartPage;
	private OnOverFlipListener startOverFlipListener;
	private PageWrapper overFlipEndPage;
	private OnOverFlipListener endOverFlipListener;

	/**
	 * The limit to over flip
	 */
	public double overFlipLimit = Utils.MAX_PROGRESS / 2.25;

	private int offscreenPageLimit = 1;

	/**
	 * Adapter object of the current page, or the over-flip start wrapper when currentIndex is -1;
	 * the data-set observer uses it to find the new position of the current page.
	 */
	Object currentPageData;
	private PageWrapper currentPageWrapper;
	int currentIndex;
	private Orientation orientation = Orientation.VERTICAL;

	FlipAdapter adapter;
	private DataSetObserver dataSetObserver;

	private OnPageChangeListener onPageChangeListener;

	/**
	 * IDLE, FLIPPING while a finger drags, or ANIMATING while settle or goToPage animations run;
	 * changes go through setFlipState so the listener only hears real transitions.
	 */
	FlipState flipState = FlipState.IDLE;
	private OnFlipStateChangeListener flipStateChangeListener;

	private OnFlipProgressChangeListener flipProgressChangeListener;

	/**
	 * Set by settle and cleared on the next ACTION_DOWN; while it is set, onTouchEvent ignores
	 * events and onInterceptTouchEvent does not reach the ACTION_UP, ACTION_CANCEL or move
	 * branches.
	 */
	private boolean settling;

	/**
	 * Keyed by page index, holding only the pages that are currently loaded, so gaps are normal
	 * and every lookup must handle null.
	 */
	SparseArray<Object> pages = new SparseArray<Object>();
	int pageCount;

	/**
	 * List of pages indices ordered in such a way that the current page will be drawn on top of all others
	 */
	private SparseIntArray childDrawingOrder = new SparseIntArray();

	private boolean fastFlipEnabled = true;
	private int fallbackBackgroundColor;

	public void setFallbackBackgroundColor(int fallbackBackgroundColor) {
		this.fallbackBackgroundColor = fallbackBackgroundColor;
	}

	public interface OnPageChangeListener {
		void onPageSelected(int position);
	}

	public interface OnFlipStateChangeListener {
		void onFlipStateChanged(FlipState state);
	}

	public interface OnFlipProgressChangeListener {
	}

	public interface OnOverFlipListener {
		void onOverFlip(float overFlip);

		void onOverFlipRelease(float overFlip);
	}

	private Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			// A finger is still dragging, so the drag owns the state and the drawing order.
			if (flipState.equals(FlipState.FLIPPING)) {
				return;
			}

			// Check if all pages are at their final position
			for (int i = 0; i < getChildCount(); i++) {
				PageWrapper page = (PageWrapper) getChildAt(i);
				// The animator that just ended is excluded; if any other wrapper is still
				// animating, for example a staggered goToPage run, cleanup waits for the last one.
				if (page.animator != animation && page.animator.isRunning()) {
					return;
				}
			}

			setFlipState(FlipState.IDLE);

			recycleDistantPages();
			// The page that ends fully visible is drawn on top
			updateChildDrawingOrder();
		}
	};

	public FlipView(Context context) {
		super(context);
		init();
	}

	public FlipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Draw children in the order computed by updateChildDrawingOrder
		setChildrenDrawingOrderEnabled(true);

		// Handle touching
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// Both values are in pixels scaled for this screen, so gesture thresholds feel the same
		// across densities.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
		// For example, a density of 2 gives 6000 px/s, above which onTouchEvent settles the flip
		// at once.
		flingThreshold = (int) (3000 * getResources().getDisplayMetrics().density);

		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				final int oldPageCount = pageCount;
				final int newPageCount = adapter.getCount();

				// Invalidate pages, repositioning if necessary
				SparseArray<Object> oldPages = pages;
				SparseArray<Object> newPages = new SparseArray<Object>();
				// Pages are re-keyed into a fresh array, so an item moving onto an index that has
				// not been read yet cannot be overwritten by mistake.
				for (int i = 0; i < oldPageCount; i++) {
					Object page = oldPages.get(i);
					if (page != null) {
						int position = adapter.getItemPosition(page);
						// Pages the adapter reports as -2 are destroyed, those reported as -1
						// (unchanged) keep their index, and the others are re-keyed by their new
						// positions.
						if (position == -2) {
							adapter.destroyItem(FlipView.this, page);
							oldPages.remove(i);
						} else {
							newPages.put(position == -1 ? i : position, page);
						}
					}
				}
				pages = newPages;
				pageCount = newPageCount;

				// Example: the current page has been removed, currentIndex is 5 and the new count
				// is 3, so the index becomes min(5, 2) = 2.
				int currentPageNewPosition = currentPageData == null ? -2 : adapter.getItemPosition(currentPageData);
				// -2 and -1 keep the current index, limited to the new page count
				if (currentPageNewPosition == -2 || currentPageNewPosition == -1) {
					currentPageNewPosition = Math.min(currentIndex, pageCount - 1);
				}
				// The index is set before recycling and preloading so both work around the new
				// current page.
				setCurrentIndex(currentPageNewPosition);

				// Remove pages that are too far away from the current one
				recycleDistantPages();
				preloadAdjacentPages();
			}

			@Override
			public void onInvalidated() {
				// An invalidated adapter is detached completely, which destroys all pages.
				setAdapter(null);
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", super.onSaveInstanceState());
		if (adapter != null) {
			bundle.putParcelable("adapter", null);
			bundle.putString("adapterClass", adapter.getClass().getName());
			bundle.putInt("currentIndex", currentIndex);
		}
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		if (adapter != null) {
			String adapterClassName = bundle.getString("adapterClass");
			if (adapter.getClass().getName().equals(adapterClassName)) {
				bundle.getParcelable("adapter");
				getClass().getClassLoader();
				int savedCurrentIndex = bundle.getInt("currentIndex");
				if (savedCurrentIndex >= 0 && savedCurrentIndex < pageCount) {
					setCurrentItem(savedCurrentIndex);
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		velocityTracker = VelocityTracker.obtain();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		velocityTracker.recycle();
	}

	/**
	 * Builds a map from drawing slot to child index: the over-flip start page, then loaded pages
	 * below the fully visible one in ascending order, then those above it in descending order,
	 * then the over-flip end page, and finally the fully visible page, which is drawn last and so
	 * ends up on top.
	 */
	final void updateChildDrawingOrder() {
		int fromIndex = 0;

		int fullyVisibleIndex;
		try {
			fullyVisibleIndex = getFullyVisibleIndex();
		} catch (IllegalStateException e) {
			// No page is fully visible yet
			return;
		}

		// Set when any slot changes, so a redraw is requested only when the order actually
		// differs.
		boolean clearCache = false;
		childDrawingOrder.clear();

		// Over-flip start page
		if (overFlipStartPage != null) {
			int order = indexOfChild(overFlipStartPage);
			if (order != childDrawingOrder.get(0)) {
				childDrawingOrder.put(0, order);
				clearCache = true;
			}
			fromIndex++;
		}

		// Below current
		for (int i = 0; i < fullyVisibleIndex; i++) {
			if (pages.get(i) != null) {
				int order = indexOfChild(findWrapper(pages.get(i)));
				if (order != childDrawingOrder.get(fromIndex)) {
					childDrawingOrder.put(fromIndex, order);
					clearCache = true;
				}
				fromIndex++;
			}
		}

		// Above current
		for (int i = pageCount - 1; i > fullyVisibleIndex; i--) {
			if (pages.get(i) != null) {
				int order = indexOfChild(findWrapper(pages.get(i)));
				if (order != childDrawingOrder.get(fromIndex)) {
					childDrawingOrder.put(fromIndex, order);
					clearCache = true;
				}
				fromIndex++;
			}
		}

		// Over-flip end page
		if (overFlipEndPage != null) {
			int order = indexOfChild(overFlipEndPage);
			if (order != childDrawingOrder.get(fromIndex)) {
				childDrawingOrder.put(fromIndex, order);
				clearCache = true;
			}
			fromIndex++;
		}

		// Current
		int order = indexOfChild(findWrapper(pages.get(fullyVisibleIndex)));
		if (order != childDrawingOrder.get(fromIndex)) {
			childDrawingOrder.put(fromIndex, order);
			clearCache = true;
		}
		fromIndex++;

		for (int i = fromIndex; i < childDrawingOrder.size(); i++) {
			childDrawingOrder.removeAt(i);
			clearCache = true;
		}

		if (clearCache) {
			invalidate();
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int index) {
		// Android asks for the child to draw at each slot; the answer comes from the map built by
		// updateChildDrawingOrder.
		return childDrawingOrder.get(index);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// Child press feedback is delayed because a touch here may turn into a flip drag.
		return true;
	}

	/**
	 * Returns the lowest loaded index whose wrapper has progress at most half of MAX_PROGRESS and
	 * maxProgress at least half of it. It throws IllegalStateException when there is none, and
	 * updateChildDrawingOrder catches that.
	 */
	private int getFullyVisibleIndex() {
		for (int i = 0; i < pageCount; i++) {
			Object page = pages.get(i);
			if (page != null) {
				float halfProgress = Utils.MAX_PROGRESS / 2f;

				PageWrapper pageWrapper = findWrapper(page);
				if (pageWrapper.progress <= halfProgress && pageWrapper.maxProgress >= halfProgress) {
					return i;
				}
			}
		}

		throw new IllegalStateException();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Only flip to next/previous page when the key is clicked
		if (action == KeyEvent.ACTION_UP) {
			if (orientation == Orientation.VERTICAL) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
						if (currentIndex > 0) {
							// In vertical mode the page is jumped to without animation; the
							// horizontal branch animates with smartScroll set to true.
							goToPage(currentIndex - 1, false);
						}
						// The key is consumed even at the first or last page, where nothing moves.
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (currentIndex < pageCount - 1) {
							goToPage(currentIndex + 1, false);
						}
						return true;
				}
			} else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (currentIndex > 0) {
							goToPage(currentIndex - 1, true);
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (currentIndex < pageCount - 1) {
							goToPage(currentIndex + 1, true);
						}
						return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}

		if (!isEnabled()) {
			// A disabled view claims every touch so its children do not get them either.
			return true;
		}

		// With fast flip turned off, no new drag can start until the current flip or animation
		// returns to IDLE.
		if (pageCount <= 1 || !fastFlipEnabled && !flipState.equals(FlipState.IDLE)) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			settling = false;
			flipping = false;
			touchDownX = event.getX();
			touchDownY = event.getY();
			// Velocity is measured from each new gesture's ACTION_DOWN onward.
			velocityTracker.clear();
		} else if (!settling) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					velocityTracker.clear();
					settle(false);
					break;
				case MotionEvent.ACTION_CANCEL:
					settle(false);
					break;
				default:
					switch (orientation) {
						case HORIZONTAL:
							flipBackward = event.getX() < touchDownX;
							break;
						case VERTICAL:
							flipBackward = event.getY() < touchDownY;
							break;
					}

					float deltaX = Math.abs(event.getX() - touchDownX);
					float deltaY = Math.abs(event.getY() - touchDownY);
					// Allow the underlying views to scroll, which can be done in two different ways
					// depending on which direction the parent flip view is scrolling
					boolean scrollable = canScrollChild(currentPageWrapper, orientation == Orientation.VERTICAL,
						orientation == Orientation.VERTICAL ? (int) (touchDownY - event.getY()) : (int) (touchDownX - event.getX()),
						(int) event.getX(), (int) event.getY());
					switch (orientation) {
						case HORIZONTAL:
							// A flip needs all three: no child under the finger can scroll that
							// way, the movement passes the touch slop, and the flip axis dominates
							// the other axis.
							flipping = !scrollable && deltaX > touchSlop && deltaY < deltaX;
							break;
						case VERTICAL:
							flipping = !scrollable && deltaY > touchSlop && deltaX < deltaY;
							break;
					}

					if (flipping) {
						setFlipState(FlipState.FLIPPING);

						lastTouchX = event.getX();
						lastTouchY = event.getY();

						switch (orientation) {
							// The direction is taken again from the point where the drag was
							// recognised.
							case HORIZONTAL:
								flipBackward = lastTouchX < touchDownX;
								break;
							case VERTICAL:
								flipBackward = lastTouchY < touchDownY;
								break;
						}
						// Limiting flip direction by checking current index
						if (currentIndex == 0 && overFlipStartPage == null) {
							// First page without an over-flip start page
							flipBackward = true;
						} else if (currentIndex == (pageCount - 1) && overFlipEndPage == null) {
							// Last page without an over-flip end page
							flipBackward = false;
						}

						// A drag toward the previous page steps the index back, so
						// currentPageWrapper is the page lying before, held at MAX_PROGRESS, and
						// the drag turns it back down. At index 0 this makes the over-flip start
						// page current, with index -1.
						if (!flipBackward) {
							setCurrentIndex(currentIndex - 1);
						}

						recycleDistantPages();
						preloadAdjacentPages();

						// A page that has never been dragged starts from the progress its
						// direction implies; a page still animating from an earlier flip keeps its
						// progress, and its animator is cancelled so the finger takes over.
						if (!currentPageWrapper.progressInitialized) {
							currentPageWrapper.setProgress(flipBackward ? 0 : Utils.MAX_PROGRESS);
							currentPageWrapper.progressInitialized = true;
						} else {
							// The page is flipping and animating at the same time, stop the animation
							currentPageWrapper.animator.cancel();
						}

						flipStartProgress = currentPageWrapper.progress;

						updateChildDrawingOrder();
					}

					velocityTracker.addMovement(event);
					// Once this returns true, Android routes the rest of the gesture to
					// onTouchEvent.
					return flipping;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (settling) {
			return false;
		}

		if (!isEnabled()) {
			return true;
		}

		if (!flipping) {
			// No flip has been recognised yet, for example because no child consumed the
			// ACTION_DOWN, so the event goes through the same detection as in interception.
			onInterceptTouchEvent(event);
			return true;
		}

		velocityTracker.addMovement(event);

		// A fast enough movement ends the drag early and settles with the fling direction.
		if (Math.abs(getVelocity()) > flingThreshold) {
			settle(true);
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (currentPageWrapper == overFlipStartPage && startOverFlipListener != null) {
					// The over-flip amount reported on release is how far the start page is from
					// fully turned, which is the same measure onOverFlip used.
					float overFlip = Utils.MAX_PROGRESS - currentPageWrapper.progress;
					startOverFlipListener.onOverFlipRelease(overFlip);
				} else if (currentPageWrapper.nextPage == overFlipEndPage && endOverFlipListener != null) {
					endOverFlipListener.onOverFlipRelease(currentPageWrapper.progress);
				}
				settle(true);
				return false;
			case MotionEvent.ACTION_CANCEL:
				// Cancel settles without fling, so only the current progress picks the target.
				settle(false);
				return false;
			default:
				boolean verticalOrientation = orientation == Orientation.VERTICAL;
				float distanceInFlippingDirection = verticalOrientation ? event.getY() - lastTouchY : event.getX() - lastTouchX;
				float distanceInFlippingDirectionAbs = Math.abs(distanceInFlippingDirection);
				int size = verticalOrientation ? getHeight() : getWidth();
				int halfSize = size / 2;
				int quarterSize = halfSize / 2;
				float dimension = verticalOrientation ? lastTouchY : lastTouchX;
				float d = 100 * getResources().getDisplayMetrics().density;
				double offset;
				// The radius of the virtual turn is the finger's distance from the centre when it
				// moves toward the centre from that side; otherwise it is a quarter of the size,
				// and never less than 100 dp.
				if (distanceInFlippingDirection < 0 && dimension > halfSize) {
					offset = dimension - halfSize;
				} else if (distanceInFlippingDirection > 0 && dimension < halfSize) {
					offset = halfSize - dimension;
				} else {
					offset = quarterSize;
				}
				offset = Math.max(offset, d);
				// Map the dragged distance to a flip angle
				double cosTheta = distanceInFlippingDirectionAbs / (offset * 2);
				// Maps distance to an angle with acos(1 - 2 * distance / (2 * offset)). Example:
				// with offset 300 px, a 300 px drag gives acos(0) ≈ 1.571 and a 600 px drag gives
				// acos(-1) ≈ 3.142; anything longer is clamped there.
				float progress = (float) Math.acos(Utils.clamp((float) (cosTheta * -2) + 1f, -1, 1));
				// Movement down or right turns the page back, so the angle is subtracted from the
				// start progress.
				if (distanceInFlippingDirection > 0) {
					progress *= -1;
				}
				progress += flipStartProgress;

				if (currentPageWrapper == overFlipStartPage) {
					// Over-flipping before the first page
					progress = (float) Math.max(overFlipLimit, Utils.MAX_PROGRESS - Math.log1p(Utils.MAX_PROGRESS - progress));

					if (startOverFlipListener != null) {
						// Trigger listener
						float overFlip = Utils.MAX_PROGRESS - progress;
						startOverFlipListener.onOverFlip(overFlip);
					}
				} else if (currentPageWrapper.nextPage == overFlipEndPage) {
					// Over-flipping past the last page
					progress = (float) Math.min(overFlipLimit, Math.log1p(progress));

					if (endOverFlipListener != null) {
						// Trigger listener
						//noinspection UnnecessaryLocalVariable
						float overFlip = progress;
						endOverFlipListener.onOverFlip(overFlip);
					}
				}

				// Restart the gesture from the clamped progress when it leaves the valid range
				if (progress < 0 || progress > Utils.MAX_PROGRESS) {
					progress = Utils.clamp(progress, 0, Utils.MAX_PROGRESS);
					flipStartProgress = progress;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}

				currentPageWrapper.setProgress(progress);
		}

		return true;
	}

	/**
	 * Hit-tests the view tree below the point (x, y), given in v's coordinates, shifting into each
	 * child's coordinates on the way down. It returns true if any view under the point, or v
	 * itself, can scroll vertically when checkV is set and horizontally otherwise, in the sign
	 * direction of dx.
	 */
	private static boolean canScrollChild(View v, boolean checkV, int dx, int x, int y) {
		if (v == null) {
			return false;
		}

		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();

			// Count backwards - let topmost views consume scroll distance first.
			for (int i = count - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
					y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
					canScrollChild(child, checkV, dx, x + scrollX - child.getLeft(),
						y + scrollY - child.getTop())) {
					return true;
				}
			}
		}

		return checkV ? ViewCompat.canScrollVertically(v, dx) : ViewCompat.canScrollHorizontally(v, dx);
	}

	private void settle(final boolean allowFlip) {
		// Blocks touch handling until the next ACTION_DOWN, so a settle runs only once per
		// gesture.
		settling = true;

		float velocity = getVelocity();
		float speed = Math.abs(getVelocity());
		boolean flipForward;

		// Checks are ordered: at the last page the page always returns to 0, from the over-flip
		// start page (index -1) it always goes to MAX_PROGRESS, and otherwise a fling's sign
		// decides, or else the halfway point does.
		if (currentIndex >= pageCount - 1) {
			flipForward = true;
		} else if (currentIndex == -1) {
			flipForward = false;
		} else if (allowFlip && speed > minFlingVelocity) {
			flipForward = velocity > 0;
		} else {
			// Example: progress at 40 % of MAX_PROGRESS is below half, so the page settles back to
			// 0 and currentIndex stays.
			flipForward = currentPageWrapper.progress < Utils.MAX_PROGRESS / 2f;
		}

		float targetProgress;
		if (flipForward) {
			targetProgress = 0;
		} else {
			targetProgress = Utils.MAX_PROGRESS;
		}

		// When the page is already at the target, no animation starts and the state is not set to
		// ANIMATING; the drawing order is worked out again at once.
		if (targetProgress != currentPageWrapper.progress) {
			// Start settle animation
			ObjectAnimator animator = currentPageWrapper.animator;
			animator.setDuration(350);
			animator.setStartDelay(0);
			animator.setFloatValues(targetProgress);
			animator.start();

			setFlipState(FlipState.ANIMATING);
		} else {
			updateChildDrawingOrder();
		}

		// Turning the page fully to MAX_PROGRESS means the page after it is now current. Example:
		// index 3 settled to MAX_PROGRESS makes index 4 current, and index -1 makes index 0
		// current.
		if (!flipForward) {
			setCurrentIndex(currentIndex + 1);
		}
	}

	private float getVelocity() {
		// Units of 1000 give pixels per second, the same unit as minFlingVelocity and
		// flingThreshold.
		velocityTracker.computeCurrentVelocity(1000);

		switch (orientation) {
			case HORIZONTAL:
				return velocityTracker.getXVelocity();
			case VERTICAL:
				return velocityTracker.getYVelocity();
		}

		return 0;
	}

	public void setAdapter(FlipAdapter adapter) {
		// The old adapter is unregistered before its pages are destroyed, so teardown raises no
		// observer callbacks.
		if (this.adapter != null) {
			// Remove the adapter observer
			this.adapter.observable.unregisterObserver(dataSetObserver);

			removeAllPages();
			pageCount = 0;

			// Index -2 destroys the remaining pages and clears the current page references.
			setCurrentIndex(-2);
		}

		this.adapter = adapter;

		if (this.adapter != null) {
			// Add the adapter observer
			this.adapter.observable.registerObserver(dataSetObserver);

			pageCount = this.adapter.getCount();

			// An adapter with no items leaves currentIndex at its previous value and loads
			// nothing.
			if (pageCount > 0) {
				setCurrentIndex(0);
				preloadAdjacentPages();
			}
		}
	}

	private void removeAllPages() {
		for (int i = 0; i < pageCount; i++) {
			Object page = pages.get(i);
			if (page != null) {
				adapter.destroyItem(this, pages.get(i));
				pages.remove(i);
			}
		}
	}

	/**
	 * Linear scan of the children, matched through the adapter's isViewFromObject; returns null
	 * when no wrapper holds the page.
	 */
	private PageWrapper findWrapper(Object pageData) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			// Skip wrappers around static views
			if (view == overFlipStartPage || view == overFlipEndPage) {
				continue;
			}
			PageWrapper pageWrapper = (PageWrapper) view;
			if (adapter.isViewFromObject(pageWrapper.view, pageData)) {
				return pageWrapper;
			}
		}

		return null;
	}

	public int getCurrentItem() {
		return currentIndex;
	}

	@Override
	public View getCurrentView() {
		return currentPageWrapper != null ? currentPageWrapper.view : null;
	}

	public void setCurrentItem(int pageIndex) {
		goToPage(pageIndex, false);
	}

	@Override
	public final void goToPage(int pageIndex, boolean smartScroll) {
		// Only real pages are valid targets, so the over-flip pages cannot be reached this way.
		if (pageIndex < 0 || pageIndex >= pageCount) {
			throw new IndexOutOfBoundsException(pageIndex + " is not between 0 and " + pageCount);
		}

		if (!smartScroll) {
			// Hop there immediately
			setCurrentIndex(pageIndex);

			// Remove pages that are too far away from the current one
			recycleDistantPages();
			preloadAdjacentPages();

			// Pages loaded before the hop are laid flat or flipped for the new index, as loadPage does
			for (int i = 0; i < pageCount; i++) {
				PageWrapper pageWrapper = pages.get(i) == null ? null : findWrapper(pages.get(i));
				if (pageWrapper != null) {
					pageWrapper.animator.cancel();
					pageWrapper.progress = i < pageIndex ? Utils.MAX_PROGRESS : 0;
					pageWrapper.maxProgress = i > pageIndex ? 0 : Utils.MAX_PROGRESS;
					pageWrapper.invalidate();
				}
			}
			updateChildDrawingOrder();
		} else {
			// Smoothly animate there

			int firstPageIndex = Math.max(0, Math.min(currentIndex, pageIndex));
			int lastPageIndex = Math.max(currentIndex, pageIndex);

			for (int i = firstPageIndex; i < lastPageIndex + 1; i++) {
				loadPage(i);
			}

			long delay = 0;
			boolean forwards = pageIndex > currentIndex;

			float pageFlipProgress = forwards ? Utils.MAX_PROGRESS : 0;

			if (forwards) {
				// Forward: leaves currentIndex up to pageIndex - 1 turn to MAX_PROGRESS. Backward:
				// leaves currentIndex down to pageIndex return to 0. Example: going from 2 to 5
				// starts leaves 2, 3 and 4 at 0, 30 and 60 ms.
				for (int i = currentIndex; i < pageIndex; i++) {
					delay = animatePage(pageIndex, delay, pageFlipProgress, i);
				}
			} else {
				for (int i = currentIndex; i > pageIndex - 1; i--) {
					delay = animatePage(pageIndex, delay, pageFlipProgress, i);
				}
			}

			// Set the current index immediately as the new target index, even if the page which will be current at the end isn't the right one yet
			setCurrentIndex(pageIndex);

			// The animation listener sets IDLE again once the last of these animators ends.
			setFlipState(FlipState.ANIMATING);
		}
	}

	/**
	 * Starts the 600 ms animation of page i toward pageFlipProgress after delay and returns the
	 * delay for the next page. When i is the target index, it also recycles distant pages on
	 * completion, through a one-shot listener that removes itself.
	 */
	private long animatePage(final int pageIndex, long delay, float pageFlipProgress, int i) {
		final Object page = pages.get(i);
		PageWrapper pageWrapper = findWrapper(page);
		final ObjectAnimator animator = pageWrapper.animator;
		animator.setStartDelay(delay);
		animator.setDuration(600);
		animator.setFloatValues(pageFlipProgress);
		animator.start();

		if (i == pageIndex) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					animator.removeListener(this);

					recycleDistantPages();
				}
			});
		}

		// The next page starts 30 ms later
		return delay + 30;
	}

	/**
	 * Ensures every valid index within offscreenPageLimit of currentIndex has a loaded page;
	 * loadPage returns early for pages that already have a wrapper.
	 */
	final void preloadAdjacentPages() {
		for (int i = currentIndex - offscreenPageLimit; i <= currentIndex + offscreenPageLimit; i++) {
			if (i >= 0 && i < pageCount) {
				loadPage(i);
				loadPage(i);
			}
		}
	}

	final void recycleDistantPages() {
		// Walks only indices outside the window; recyclePage checks the window again and skips
		// pages that are still animating.
		for (int i = currentIndex - offscreenPageLimit - 1; i >= 0; i--) {
			recyclePage(i);
		}
		for (int i = currentIndex + offscreenPageLimit + 1; i < pageCount; i++) {
			recyclePage(i);
		}
	}

	private Object loadPage(int index) {
		if (index < 0 || index > pageCount - 1) {
			throw new IndexOutOfBoundsException("Invalid index: " + index);
		}

		Object page = pages.get(index);
		// A page counts as loaded only if its wrapper still exists among the children.
		if ((page == null ? null : findWrapper(page)) == null) {
			page = adapter.instantiateItem(this, index);
			pages.put(index, page);

			updateChildDrawingOrder();

			// findWrapper is expected to find the wrapper of the new page here, since the lines
			// below use it without a null check.
			PageWrapper pageWrapper = findWrapper(page);

			pageWrapper.setOrientation(orientation);

			// Pages before the current one are flipped, pages after it are not
			if (index < currentIndex) {
				pageWrapper.progress = Utils.MAX_PROGRESS;
			} else if (index > currentIndex) {
				pageWrapper.maxProgress = 0;
			}

			// nextPage links run from each page to the one after it, and to the over-flip pages at
			// either end, so a wrapper can reach the page that follows it.
			Object previousPageData = pages.get(index - 1);
			if (previousPageData != null) {
				PageWrapper previousPageWrapper = findWrapper(previousPageData);
				previousPageWrapper.nextPage = pageWrapper;
			} else if (index == 0 && overFlipStartPage != null) {
				overFlipStartPage.nextPage = pageWrapper;
			}
			Object nextPageData = pages.get(index + 1);
			if (nextPageData != null) {
				PageWrapper nextPageWrapper = findWrapper(nextPageData);
				pageWrapper.nextPage = nextPageWrapper;
			} else if (index == (pageCount - 1) && overFlipEndPage != null) {
				pageWrapper.nextPage = overFlipEndPage;
			}
		}
		return page;
	}

	/**
	 * Recycles the page at the given index if it is outside the offscreen page limit and not animating.
	 */
	private void recyclePage(int index) {
		if (index < currentIndex - offscreenPageLimit || index > currentIndex + offscreenPageLimit) {
			Object page = pages.get(index);
			PageWrapper pageWrapper = page == null ? null : findWrapper(page);

			// A page still animating is kept; the animation listener calls recycleDistantPages
			// again when the animation ends.
			if (pageWrapper != null && !pageWrapper.animator.isRunning()) {
				Object previousPageData = pages.get(index - 1);
				if (previousPageData != null) {
					PageWrapper previousPageWrapper = findWrapper(previousPageData);
					// The earlier neighbour must not keep a nextPage link to a wrapper that is
					// being destroyed.
					previousPageWrapper.nextPage = null;
				}
				adapter.destroyItem(this, page);
				pages.remove(index);

				updateChildDrawingOrder();
			}
		}
	}

	/**
	 * Besides normal indices it accepts -2 (destroy everything and clear the current page) and -1
	 * (the over-flip start page is current). The page-change listener is notified only for normal
	 * indices, after the drawing order has been updated.
	 */
	final void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;

		if (currentIndex == -2) {
			removeAllPages();
			currentPageData = null;
			currentPageWrapper = null;
		} else if (currentIndex == -1) {
			currentPageData = overFlipStartPage;
			currentPageWrapper = overFlipStartPage;
			updateChildDrawingOrder();
		} else {
			// Loading here guarantees the current page exists even before preloadAdjacentPages
			// runs.
			currentPageData = loadPage(currentIndex);
			currentPageWrapper = findWrapper(currentPageData);
			updateChildDrawingOrder();

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(currentIndex);
			}
		}
	}

	public final void setOverFlipEndPage(View overFlipEndPageView) {
		if (overFlipEndPage != null) {
			// The over-flip pages go through super.addView and super.removeView, skipping this
			// class's wrapping overloads, because they are already wrapped.
			super.removeView(overFlipEndPage);
		}

		// The end page's listener is cleared here, and this setter has no way to set a new one.
		endOverFlipListener = null;
		overFlipEndPage = new PageWrapper(overFlipEndPageView);

		overFlipEndPage.setOrientation(orientation);
		// maxProgress 0 keeps the end page flat, like a page after the current one.
		overFlipEndPage.maxProgress = 0;
		super.addView(overFlipEndPage, -1, generateDefaultLayoutParams());

		Object lastPage = pages.get(pageCount - 1);

		if (lastPage != null) {
			PageWrapper lastWrapper = findWrapper(lastPage);
			lastWrapper.nextPage = overFlipEndPage;
		}

		updateChildDrawingOrder();
	}

	public final void setOverFlipStartPage(View startOverFlipPageView, OnOverFlipListener startOverFlipListener) {
		if (overFlipStartPage != null) {
			super.removeView(overFlipStartPage);
		}
		this.startOverFlipListener = startOverFlipListener;

		overFlipStartPage = new PageWrapper(startOverFlipPageView);
		overFlipStartPage.setOrientation(orientation);

		// The start page starts fully turned, like any page before the current one.
		overFlipStartPage.progress = Utils.MAX_PROGRESS;
		super.addView(overFlipStartPage, -1, generateDefaultLayoutParams());

		Object firstPage = pages.get(0);

		if (firstPage != null) {
			overFlipStartPage.nextPage = findWrapper(firstPage);
		}

		updateChildDrawingOrder();
	}

	public int getOffscreenPageLimit() {
		return offscreenPageLimit;
	}

	public void setOffscreenPageLimit(int offscreenPageLimit) {
		// A limit of 0 or less is rejected with IllegalArgumentException.
		if (offscreenPageLimit <= 0) {
			throw new IllegalArgumentException("OffscreenPageLimit must be at least 1");
		}
		this.offscreenPageLimit = offscreenPageLimit;

		// Since the offscreenPageLimit has changed, we need to update the adjacent pages
		if (adapter != null) {
			// Jumping to the current index again recycles and preloads pages with the new limit.
			setCurrentItem(currentIndex);
		}
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;

		for (int i = 0; i < getChildCount(); i++) {
			// The cast holds because every add path wraps its view in a PageWrapper.
			PageWrapper pageWrapper = (PageWrapper) getChildAt(i);
			pageWrapper.setOrientation(orientation);
		}

		invalidate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

	public void setOnFlipStateChangeListener(OnFlipStateChangeListener flipStateChangeListener) {
		this.flipStateChangeListener = flipStateChangeListener;
	}

	public void setOnFlipProgressChangeListener(OnFlipProgressChangeListener flipProgressChangeListener) {
		this.flipProgressChangeListener = flipProgressChangeListener;
	}

	@Override
	public void addView(View view) {
		PageWrapper pageWrapper = new PageWrapper(view);
		// The fallback colour is copied into each wrapper when it is added, so later calls to
		// setFallbackBackgroundColor only affect pages added afterwards.
		pageWrapper.fallbackBackgroundColor = fallbackBackgroundColor;
		// Every adapter page wrapper shares animationListener, which returns the view to IDLE when
		// the last running animator ends.
		pageWrapper.animator.addListener(animationListener);
		super.addView(pageWrapper, -1, generateDefaultLayoutParams());
	}

	@Override
	public void addView(View view, int index) {
		throw new UnsupportedOperationException("Only addView(View) is supported");
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
		throw new UnsupportedOperationException("Only addView(View) is supported");
	}

	@Override
	public void addView(View view, ViewGroup.LayoutParams layoutParams) {
		throw new UnsupportedOperationException("Only addView(View) is supported");
	}

	@Override
	public void addView(View view, int width, int height) {
		throw new UnsupportedOperationException("Only addView(View) is supported");
	}

	@Override
	public void removeView(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			PageWrapper pageWrapper = (PageWrapper) getChildAt(i);
			// Children are matched by the view inside each wrapper, since callers only see the
			// views they passed in.
			if (pageWrapper.view == view) {
				// The animator is cancelled before the wrapper is removed.
				pageWrapper.animator.cancel();
				pageWrapper.removeAllViews();
				super.removeView(pageWrapper);
				break;
			}
		}
	}

	@Override
	public void removeViewAt(int index) {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public void removeViewInLayout(View view) {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public void removeViews(int start, int count) {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public void removeAllViews() {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public void removeAllViewsInLayout() {
		throw new UnsupportedOperationException("Only removeView(View) is supported");
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return (orientation == Orientation.HORIZONTAL) && canScrollTo(direction);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return (orientation == Orientation.VERTICAL) && canScrollTo(direction);
	}

	/**
	 * Scrolling is possible toward an earlier page when one exists (direction < 0), toward a later
	 * one (direction > 0), or whenever the current wrapper reports it can scroll.
	 */
	private boolean canScrollTo(int direction) {
		return (direction < 0 && currentIndex > 0) || (direction > 0 && currentIndex < pageCount - 1) ||
			(currentPageWrapper != null && currentPageWrapper.canScroll());
	}

	public FlipState getFlipState() {
		return flipState;
	}

	void setFlipState(FlipState flipState) {
		if (!flipState.equals(this.flipState)) {
			this.flipState = flipState;
			if (flipStateChangeListener != null) {
				flipStateChangeListener.onFlipStateChanged(flipState);
			}
		}
	}

	/**
	 * Allows fast flipping, ie starting a page flip while another flip animation is still running.
	 * Defaults to enabled
	 */
	public void setFastFlipEnabled(boolean enabled) {
		this.fastFlipEnabled = enabled;
	}

	public enum Orientation {
		HORIZONTAL,
		VERTICAL
	}

	public enum FlipState {
		FLIPPING,
		ANIMATING,
		IDLE
	}
}
