/*
 * A vertically centered profile header that stacks an avatar, a name with an edit button beside
 * it, a bio and a metric bar. Content comes from one of two setters: setItem fills it from a
 * Section and loads metrics from the section sidebar, while setAccount fills it from an Account
 * and binds metrics by uid. Views and the MetricBarComponent are created in onFinishInflate, so
 * every setter must be called after inflation.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.UsernameTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.component.MetricBarComponent;
import flipboard.gui.section.component.MetricBarComponentSidebarAction;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

public class ProfileHeaderView extends FLViewGroup {
	protected ImageView avatarImageView;
	protected UsernameTextView titleTextView;
	protected ImageView editButton;

	protected FLTextView subtitleTextView;
	protected MetricBar metricBar;
	private MetricBarComponent metricBarComponent;

	int maxMetricBarWidth;

	public ProfileHeaderView(Context context) {
		super(context);
	}

	public ProfileHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ButterKnife.bind(this);
		// The component is created after binding because it wraps the metricBar view that
		// ButterKnife has just assigned.
		metricBarComponent = new MetricBarComponent(metricBar, 4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildWithMargins(avatarImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		// The edit button is measured, but it is left out of the height sum because it sits beside
		// the title rather than below it.
		measureChildView(editButton, widthMeasureSpec, heightMeasureSpec);
		measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		// The metric bar is forced to exactly min(available width, maxMetricBarWidth). For
		// example, 1080 available with a cap of 600 gives exactly 600.
		int availableMetricWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxMetricBarWidth);
		measureChildWithMargins(metricBar, MeasureSpec.makeMeasureSpec(availableMetricWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
		// Height is the sum of the four stacked children with their margins, and no padding is
		// added.
		int height = getTotalHeightWithMargins(avatarImageView, titleTextView, subtitleTextView, metricBar);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t - getPaddingTop() - getPaddingBottom();
		final int totalChildHeight = getTotalHeightWithMargins(avatarImageView, titleTextView, subtitleTextView, metricBar);
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		// The stack is centered vertically. For example, a height of 500 after padding and
		// children totalling 300 give top = 100.
		int top = (height - totalChildHeight) / 2;

		top += layoutChildFromTop(avatarImageView, top, left, right, Gravity.CENTER_HORIZONTAL);
		top += layoutChildFromTop(titleTextView, top, left, right, Gravity.CENTER_HORIZONTAL);

		// This relies on the title having just been laid out, because the edit button takes the
		// title's right edge and vertical bounds and is centered on them.
		layoutChildFromLeft(editButton, titleTextView.getRight(), titleTextView.getTop(), titleTextView.getBottom(), Gravity.CENTER_VERTICAL);

		top += layoutChildFromTop(subtitleTextView, top, left, right, Gravity.CENTER_HORIZONTAL);
		layoutChildFromTop(metricBar, top, left, right, Gravity.CENTER_HORIZONTAL);
	}

	public final void setOnEditClickListener(OnClickListener listener) {
		// The edit button becomes visible only once a listener is set. The title gets the same
		// listener, so tapping the name also triggers editing.
		editButton.setVisibility(VISIBLE);
		editButton.setOnClickListener(listener);
		titleTextView.setOnClickListener(listener);
	}

	public void setOnMetricClickListener(final MetricBarComponent.OnMetricClickListener listener) {
		metricBarComponent.setMetricClickListener(listener);
	}

	public void setItem(Section section) {
		String authorName = section.getAuthorName();
		Image avatarImage = null;
		String bio = null;
		String verifiedType = null;
		// Without a profileSectionLink, avatarImage, bio and verifiedType stay null, so the
		// placeholder and empty text are used.
		FeedSectionLink profileSectionLink = section.getMeta().profileSectionLink;
		if (profileSectionLink != null) {
			avatarImage = profileSectionLink.image;
			bio = profileSectionLink.description;
			verifiedType = profileSectionLink.verifiedType;
		}

		// The placeholder is built from the author name at 70dp converted to pixels. It is shown
		// directly, or while the image loads.
		final Drawable placeholder = ItemDisplayUtil.getAvatarPlaceholder(getContext(), section.getAuthorName(), AndroidUtil.dpToPx(70.0F, getContext()));
		if (avatarImage != null) {
			Load.newLoader(getContext())
					.roundCorners()
					.placeholder(placeholder).load(avatarImage)
					.into(avatarImageView);
		} else {
			avatarImageView.setImageDrawable(placeholder);
		}

		AndroidUtil.setText(titleTextView, authorName);
		AndroidUtil.setText(subtitleTextView, bio);
		titleTextView.setVerifiedType(verifiedType);

		MetricBarComponent component = metricBarComponent;
		// Old metrics are cleared before the sidebar load, so a reused view does not show the
		// previous section's numbers while loading.
		component.metricBar.clearMetrics();
		section.loadSidebar().subscribe(new MetricBarComponentSidebarAction(component));
	}

	public final void setAccount(Account account, String uid) {
		String avatarURL = null;
		String displayName = null;
		String bio = null;

		if (account != null) {
			UserService userService = account.userService;
			if (userService != null) {
				avatarURL = userService.getProfileImage();
				displayName = account.getName();
				bio = userService.description;
				if (userService.profileSection != null) {
					titleTextView.setVerifiedType(userService.profileSection.verifiedType);
				}
			}
		}

		Drawable placeholder;
		// An empty or null display name falls back to a fixed drawable. Otherwise the placeholder
		// is derived from the name.
		if (TextUtils.isEmpty(displayName)) {
			placeholder = getContext().getResources().getDrawable(2130837651);
		} else {
			placeholder = ItemDisplayUtil.getAvatarPlaceholder(getContext(), displayName, AndroidUtil.dpToPx(70.0F, getContext()));
		}
		if (avatarURL != null) {
			Load.newLoader(getContext())
					.roundCorners()
					.placeholder(placeholder).load(avatarURL)
					.into(avatarImageView);
		} else {
			avatarImageView.setImageDrawable(placeholder);
		}

		AndroidUtil.setText(titleTextView, displayName);
		AndroidUtil.setText(subtitleTextView, bio);

		// Metrics for an account are the user's profile metrics, not those of a section sidebar.
		metricBarComponent.bindMetrics(uid);
	}

	public void setSubtitleMaxLines(int maxLines) {
		subtitleTextView.setMaxLines(maxLines);
	}
}
