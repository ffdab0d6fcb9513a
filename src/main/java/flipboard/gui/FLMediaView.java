/*
 * Shows an image in a FrameLayout that sizes itself from known media dimensions, with lazily
 * created children: the image view, a centered progress spinner and a tap-to-load button.
 * setMediaSize feeds onMeasure, which keeps the media's aspect ratio inside the parent's
 * constraints, and reset clears it so measuring falls back to FrameLayout. setOnDemandImageUrl
 * stores a loader and shows the button, and onClick runs that loader into this view once. Flip
 * visibility and flip-start events start and stop animated drawables so they run only on the shown
 * page.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlipUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.util.GifLoadRequest;
import flipboard.util.Load;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FLMediaView extends FrameLayout implements View.OnClickListener, FLViewIntf {
	/**
	 * Both come from onVisibilityChanged; state starts at Integer.MIN_VALUE so isActive is false
	 * before the first call.
	 */
	public boolean active = false;
	public int state = Integer.MIN_VALUE;

	private boolean attached;
	private int mediaWidth;
	private int mediaHeight;
	private ImageView regularImageView;
	private FLBusyView progressView;
	private FLChameleonImageView loadButton;
	private Load.CompleteLoader onDemandLoader;

	public FLMediaView(Context context) {
		super(context);
	}

	public FLMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FLMediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Example: media 800x600 with width EXACTLY 400 and height AT_MOST 500 gives height 600 * 400
	 * / 800 = 300, which is under 500, so the view measures 400x300. With neither side exact, the
	 * media's own size is used and each side is clipped to its AT_MOST bound separately, so the
	 * ratio can change.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// do we have a mediaWidth and mediaHeight? use it to figure out our size
		if (mediaWidth > 0 && mediaHeight > 0) {
			int width;
			int height;
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
				width = MeasureSpec.getSize(widthMeasureSpec);
				if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
					height = MeasureSpec.getSize(heightMeasureSpec);
				} else {
					// Integer math, so the result is truncated.
					height = mediaHeight * width / mediaWidth;
					if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
						height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
					}
				}
			} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				height = MeasureSpec.getSize(heightMeasureSpec);
				width = mediaWidth * height / mediaHeight;
				if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
					width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
				}
			} else {
				width = mediaWidth;
				if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
					width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
				}
				height = mediaHeight;
				if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
					height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
				}
			}

			// let's set the measure spec on our children
			if (regularImageView != null) {
				// The image view is forced to exactly the computed size; the spinner and button
				// measure against the parent's specs and are centered by their gravity.
				regularImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}

			if (progressView != null) {
				measureChild(progressView, widthMeasureSpec, heightMeasureSpec);
			}

			if (loadButton != null) {
				measureChild(loadButton, widthMeasureSpec, heightMeasureSpec);
			}

			// set our measured size to what we calculated
			setMeasuredDimension(width, height);
		} else {
			// we don't know our media size, just let FrameLayout measure us as usual
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setImageResource(int drawableRes) {
		getRegularImageView().setImageResource(drawableRes);
	}

	public void setDrawable(Drawable drawable) {
		getRegularImageView().setImageDrawable(drawable);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		getRegularImageView().setScaleType(scaleType);
	}

	public final void setMediaSize(int mediaWidth, int mediaHeight) {
		// No requestLayout here; the size is used at the next measure pass.
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
	}

	public final void reset() {
		// Returns to the unsized state: image and pending load cleared, spinner and button hidden,
		// and media size zeroed so onMeasure defers to FrameLayout.
		if (regularImageView != null) {
			regularImageView.setImageDrawable(null);
			Load.clearView(regularImageView);
		}
		if (progressView != null) {
			progressView.setVisibility(INVISIBLE);
		}
		onDemandLoader = null;
		if (loadButton != null) {
			loadButton.setVisibility(INVISIBLE);
		}
		mediaWidth = 0;
		mediaHeight = 0;
	}

	public void setBitmap(int res) {
		getRegularImageView().setImageResource(res);
	}

	public void setBitmap(Bitmap bitmap) {
		getRegularImageView().setImageBitmap(bitmap);
	}

	public ImageView getRegularImageView() {
		// Created with CENTER_CROP on first use; the image setters in this class go through here,
		// so the child is added only when content is set.
		if (regularImageView == null) {
			regularImageView = new ImageView(getContext());
			regularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(regularImageView);
		}
		return regularImageView;
	}

	@Override public void setForeground(Drawable drawable) {
		super.setForeground(drawable);
	}

	@Override public final void onVisibilityChanged(boolean active, int position) {
		this.active = active;
		state = position;
		// Animated drawables run only while active at position 0 and are stopped in every other
		// case.
		if (regularImageView != null && regularImageView.getDrawable() instanceof Animatable) {
			Animatable animatable = (Animatable) regularImageView.getDrawable();
			if (active && position == 0) {
				animatable.start();
			} else {
				animatable.stop();
			}
		}
	}

	public final boolean isActive() {
		// True only when active at position 0.
		return active && state == 0;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		final ImageView mediaView = regularImageView;
		// Subscribes only if the image view already exists at attach time and its gif tag holds a
		// GifLoadRequest; each flip start then stops the animation, and onVisibilityChanged can
		// start it again.
		if (attached && mediaView != null && (mediaView.getTag(R.id.tb_gif_drawable_tag) instanceof GifLoadRequest)) {
			FlipUtil.flipBus
					.observeOf(FlipUtil.Message.FLIP_STARTED)
					.subscribeOn(AndroidSchedulers.mainThread())
					.doOnNext(new Action1<Object>() {
						@Override public void call(Object event) {
							// stop the animated image while a flip is in progress
							if (mediaView.getDrawable() instanceof Animatable) {
								((Animatable) mediaView.getDrawable()).stop();
							}
						}
					})
					.compose(BindTransformer.bindView(this))
					.subscribe();
		}
	}


	@Override public void onClick(View view) {
		// Runs the stored loader once, local-only, into this view, then hides the button and drops
		// the loader so later clicks do nothing.
		if (onDemandLoader != null) {
			onDemandLoader.withLocalOnly();
			onDemandLoader.intoMediaView(FLMediaView.this);
			getLoadButton().setVisibility(INVISIBLE);
			onDemandLoader = null;
		}
	}

	public void setDownloadProgress(float progress) {
		// Values in [0, 1) show and update the spinner, creating it if needed; 1.0 or above, or a
		// negative value, hides a spinner that already exists.
		if (progress >= 0.0f && progress < 1.0f) {
			getProgressView().setProgressPercent(progress);
		} else if (progressView != null) {
			progressView.setVisibility(INVISIBLE);
		}
	}


	public FLBusyView getProgressView() {
		if (progressView == null) {
			// A centered square spinner whose side comes from the gallery progress bar dimension.
			progressView = new FLBusyView(getContext(), null, android.R.style.Widget_Holo_Light_ProgressBar_Large);
			int progressDimension = getResources().getDimensionPixelSize(R.dimen.gallery_activity_progress_bar_size);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(progressDimension, progressDimension, Gravity.CENTER);
			progressView.setLayoutParams(p);
			addView(progressView);
		}
		return progressView;
	}

	View getLoadButton() {
		// Built on first use, tinted strong blue normally and pale when pressed; its clicks come
		// to onClick.
		if (loadButton == null) {
			loadButton = new FLChameleonImageView(getContext());
			loadButton.setImageResource(R.drawable.gallery_full_results_icon);
			int defaultColor = getResources().getColor(R.color.standard_strong_blue);
			int pressedColor = getResources().getColor(R.color.standard_pale);
			loadButton.defaultColor = defaultColor;
			loadButton.hasDefaultColor = true;
			loadButton.pressedColor = pressedColor;
			loadButton.hasPressedColor = true;
			loadButton.updateColors();
			loadButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			loadButton.setOnClickListener(this);
			addView(loadButton);
		}
		return loadButton;
	}

	public void setOnDemandImageUrl(Load.CompleteLoader loader) {
		// The loader is not run here; it waits for a tap on the button.
		onDemandLoader = loader;
		getLoadButton().setVisibility(VISIBLE);
	}
}
