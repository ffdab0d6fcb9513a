/*
 * Lays out up to four images as a tiled group, each in its own FLMediaView. setImages trims the
 * input list, picks an arrangement from the image count and the first image's orientation, and
 * builds one child per image with the shared click listeners and either a load or a drawable.
 * onMeasure and onLayout turn each ImageGroup.ImageLayout's fractional x, y, width and height into
 * pixels and insert spacing before tiles that aren't on the left or top edge. Flip state given to
 * onVisibilityChanged is stored and handed to children created afterwards.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlipUtil;
import flipboard.model.Image;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class FLMediaViewGroup extends ViewGroup implements FLViewIntf {
	/**
	 * Holds the trimmed image list and its arrangement; children in mediaViews share its indexes.
	 */
	private final ImageGroup imageGroup = new ImageGroup();
	private final int spacing;
	private final Drawable placeholder;
	private final List<FLMediaView> mediaViews = new ArrayList<>();
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	private boolean flipping;
	/**
	 * Integer.MIN_VALUE until the first onVisibilityChanged call.
	 */
	private int flipPosition = Integer.MIN_VALUE;

	public FLMediaViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = getResources().getDimensionPixelSize(R.dimen.media_group_spacing);
		placeholder = ResourcesCompat.getDrawable(getResources(), R.color.image_placeholder, null);
	}

	public FLMediaViewGroup(Context context, FLMediaViewGroup blueprint) {
		// Copies spacing, placeholder, images and listeners from another group and builds its own
		// children from them.
		super(context);
		spacing = blueprint.spacing;
		placeholder = blueprint.placeholder;
		setImages(blueprint.imageGroup.images, blueprint.clickListener, blueprint.longClickListener);
	}

	public final void setImages(List<Image> images, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
		// Old children are discarded before rebuilding.
		mediaViews.clear();
		this.clickListener = listener;
		this.longClickListener = longClickListener;
		removeAllViews();

		// Initialize image group to either the original list, only the first of two images, or the first four images
		ImageGroup localImageGroup = imageGroup;
		// For example, 2 images keep 1, 6 keep the first 4, and 1, 3 or 4 are kept as is. A null
		// or empty list leaves no images and the previous arrangement untouched.
		localImageGroup.images.clear();
		if (images != null && !images.isEmpty()) {
			if (images.size() == 2) {
				localImageGroup.images.add(images.get(0));
			} else if (images.size() > 4) {
				localImageGroup.images.addAll(images.subList(0, 4));
			} else {
				localImageGroup.images.addAll(images);
			}
			localImageGroup.arrangement = ImageGroup.arrangementFor(localImageGroup.images.size(), localImageGroup.images.get(0).isLandscape());
		}
		int length = imageGroup.getCount();
		for (int i = 0; i < length; i++) {
			FLMediaView mediaView = new FLMediaView(getContext());
			mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.gallery_detail_image_overlay, null));
			mediaView.setOnClickListener(listener);
			mediaView.setOnLongClickListener(longClickListener);
			addView(mediaView);
			mediaViews.add(mediaView);

			Image image = imageGroup.images.get(i);
			if (image.noCrop()) {
				mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			mediaView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
			// Each child gets the group's flip state as it stands when the child is created.
			FlipUtil.setFlipState(mediaView, flipping, flipPosition);
			// Images with a valid URL load asynchronously behind the placeholder; others show
			// their own drawable.
			if (image.hasValidUrl()) {
				Load.newLoader(getContext()).placeholder(placeholder).load(images.get(i)).intoMediaView(mediaView);
			} else {
				mediaView.setDrawable(image.getDrawable());
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int numImages = imageGroup.getCount();
		// A single image measures with the group's own specs and the group takes the child's size,
		// so FLMediaView's aspect-ratio logic sets the height.
		if (numImages == 1) {
			View view = mediaViews.get(0);
			view.measure(MeasureSpec.makeMeasureSpec(totalWidth, widthMode), MeasureSpec.makeMeasureSpec(totalHeight, heightMode));
			setMeasuredDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
		} else {
			for (int i = 0; i < numImages; i++) {
				ImageGroup.ImageLayout imageLayout = imageGroup.getLayout(i);
				// startX and startY are reused to hold the child's width and height: the slot
				// size, capped by the space left after the slot's start and reduced by spacing off
				// the left or top edge. Example: total width 1000, x 0.5, width 0.5, spacing 8:
				// start 500, min(500, 500) = 500, minus 8 gives 492.
				int slotWidth = (int) (imageLayout.width * totalWidth);
				int slotHeight = (int) (imageLayout.height * totalHeight);

				int startX = (int) (imageLayout.x * totalWidth);
				int startY = (int) (imageLayout.y * totalHeight);

				startX = Math.min(totalWidth - startX, slotWidth);
				startY = Math.min(totalHeight - startY, slotHeight);

				if (imageLayout.x > 0)
					startX -= spacing;
				if (imageLayout.y > 0)
					startY -= spacing;

				mediaViews.get(i).measure(MeasureSpec.makeMeasureSpec(startX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(startY, MeasureSpec.EXACTLY));
			}
			// With several images, the group takes the full size from the specs whatever their
			// modes.
			setMeasuredDimension(totalWidth, totalHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int totalWidth = r - l;
		int totalHeight = b - t;
		for (int i = 0, length = imageGroup.getCount(); i < length; i++) {
			View view = mediaViews.get(i);
			ImageGroup.ImageLayout imageLayout = imageGroup.getLayout(i);

			// Shifts right by spacing off the left edge, matching the shrink in onMeasure; in that
			// example the child spans 508 to 1000.
			int startX = (int) (imageLayout.x * totalWidth);
			if (imageLayout.x > 0)
				startX += spacing;
			int startY = (int) (imageLayout.y * totalHeight);
			if (imageLayout.y > 0)
				startY += spacing;
			view.layout(startX, startY, startX + view.getMeasuredWidth(), startY + view.getMeasuredHeight());
		}
	}

	@Override public final void onVisibilityChanged(boolean active, int position) {
		// Only stored: existing children don't receive it, only ones built by a later setImages.
		flipping = active;
		flipPosition = position;
	}

}
