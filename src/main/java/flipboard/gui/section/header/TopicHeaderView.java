/*
 * A header that shows a section's title and, below it, its follower count, with both stacked and
 * centered. setItem sets the title at once and then subscribes to the section's sidebar groups.
 * The follower metric is searched on the computation scheduler, and the count text is applied on
 * the main thread. When no follower metric exists the count view is hidden.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TopicHeaderView extends FLViewGroup {
	protected FLTextView topicTextView;

	protected FLStaticTextView followerCountTextView;

	public TopicHeaderView(Context context) {
		super(context);
	}

	public TopicHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopicHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ButterKnife.bind(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildWithMargins(topicTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		measureChildWithMargins(followerCountTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		// Unlike the content height used in onLayout, the measured height here includes vertical
		// padding.
		int height = getTotalHeightWithMargins(topicTextView, followerCountTextView) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t - getPaddingTop() - getPaddingBottom();
		final int totalChildHeight = getTotalHeightWithMargins(topicTextView, followerCountTextView);
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		// For example, a content height of 200, children totalling 120 and paddingTop 10 give top
		// = 10 + 40 = 50.
		int top = getPaddingTop() + (height - totalChildHeight) / 2;

		top += layoutChildFromTop(topicTextView, top, left, right, Gravity.CENTER_HORIZONTAL);
		layoutChildFromTop(followerCountTextView, top, left, right, Gravity.CENTER_HORIZONTAL);
	}

	public void setItem(Section section) {
		final String topicTitle = section.getDisplayTitle();
		topicTextView.setText(topicTitle);

		section.loadSidebar()
				.observeOn(Schedulers.computation())
				.map(new Func1<List<SidebarGroup>, String>() {
					@Override
					public String call(List<SidebarGroup> sidebarGroups) {
						// Only groups whose groupId contains "topic" and that have metrics are
						// searched. The first non-null metric of type "follower" wins.
						for (SidebarGroup sidebarGroup : sidebarGroups) {
							if (sidebarGroup.groupId.contains("topic") && sidebarGroup.metrics != null) {
								for (Metric metric : sidebarGroup.metrics) {
									if (metric != null && "follower".equals(metric.type)) {
										final String followerCountMetricString;
										// A raw count of exactly 1 uses a fixed singular string.
										// Any other count is formatted from metric.value.
										if (metric.raw == 1) {
											followerCountMetricString = getResources().getString(2131427689);
										} else {
											followerCountMetricString = Format.format(getResources().getString(2131427688), metric.value);
										}

										return followerCountMetricString;
									}
								}
							}
						}

						// Null means no follower metric was found. The subscriber treats it as
						// empty and hides the count view.
						return null;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>() {
					@Override
					public void call(String followerCountMetricString) {
						// isEmpty covers both the null and the empty result, so the view is hidden
						// in either case and shown only with text.
						if (JavaUtil.isEmpty(followerCountMetricString)) {
							followerCountTextView.setVisibility(View.GONE);
						} else {
							followerCountTextView.setVisibility(View.VISIBLE);
							followerCountTextView.setText(followerCountMetricString);
						}
					}
				});
	}
}
