/*
 * Draws a section cover: a full-size background image with a dark gradient at the bottom, with
 * title, subtitle and article count stacked from the top and info text, metric bar and contributor
 * row stacked from the bottom. Child views are bound in onFinishInflate, so bind or setItem must
 * only run after inflation. bind/setItem fill the text, metrics and click handlers from a
 * FeedItem, falling back to the section's cover item, and post the background load. When attached
 * with an item, the view listens for contributor updates on the section, and for magazines also
 * requests contributors from the network; both paths end in updateContributors.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.component.MetricBarComponent;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionContributorsObserver;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.internal.operators.OperatorDistinctUntilChanged;
import rx.schedulers.Schedulers;

public class SectionCover extends FLViewGroup implements SectionViewHolder {
    /**
     * Called when background bitmap loading completes; it only takes effect if set before the
     * posted background load runs.
     */
    public interface OnSectionCoverReadyListener {
        void onCoverReady();
    }

    protected FLMediaView backgroundImageView;
    protected View bottomGradient;
    protected FLTextView titleTextView;
    protected FLTextView subtitleTextView;
    protected FLTextView articleCountTextView;
    protected LinearLayout contributorInfo;
    protected FLTextView authorTextView;
    protected CoverContributors contributorAvatars;
    protected FLTextView infoTextView;
    protected MetricBar metricBar;

    FeedItem feedItem;
    /**
     * Set by updateContributors and read by the contributor click handler to choose between
     * magazine settings and the profile section.
     */
    int contributorCount = 0;
    private MetricBarComponent metricBarComponent;
    private Section section;
    private OnSectionCoverReadyListener readyListener;

    public SectionCover(Context context) {
        super(context);
    }

    public SectionCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // The metric bar component is created with 3 on phones and 4 otherwise.
        metricBarComponent = new MetricBarComponent(metricBar, FlipboardApplication.instance.isPhoneMode() ? 3 : 4);
        bottomGradient.setBackgroundDrawable(ItemDisplayUtil.getGradientDrawable(getResources().getColor(R.color.black), 80));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured against the full parent specs with zero used space, so children
        // are sized independently and may overlap; placement is left to onLayout.
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(metricBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(articleCountTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The background spans the given bounds and the gradient is the bottom strip of its own
        // measured height, drawn over the image.
        backgroundImageView.layout(l, t, r, b);
        bottomGradient.layout(l, b - bottomGradient.getMeasuredHeight(), r, b);

        int lPadding = getPaddingLeft();
        // Right edge inside padding in this view's own coordinates, e.g. width 1080 with right
        // padding 48 gives 1032.
        int rPadding = r - l - getPaddingRight();

        // Title, subtitle and article count are stacked from the top
        int top = 0;
        int bottom;
        // The value returned by layoutChildFromTop is added to top, so each following child is
        // placed below the previous one.
        top += layoutChildFromTop(titleTextView, top, lPadding, rPadding, 1);
        top += layoutChildFromTop(subtitleTextView, top, lPadding, rPadding, 1);

        // Its return value is ignored because nothing is stacked below the article count.
        layoutChildFromTop(articleCountTextView, top, lPadding, rPadding, 1);

        // Info, metric bar and contributors are stacked from the bottom
        bottom = b - t - getPaddingBottom();
        // Bottom stacking starts at the inner bottom edge and subtracts each returned height, so
        // the metric bar sits above the info text and the contributors above the metric bar.
        top = bottom;
        top -= layoutChildFromBottom(infoTextView, top, lPadding, rPadding, 1);

        top -= layoutChildFromBottom(metricBar, top, lPadding, rPadding, 1);

        layoutChildFromBottom(contributorInfo, top, lPadding, rPadding, 1);
    }

    @Override
    public final View getActionView(int i) {
        // The cover has no action views, so the action accessors below return empty results and
        // the click setter does nothing.
        return null;
    }

    @Override
    public final void setOnActionClickListener(int i, OnClickListener onClickListener) {
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        // Storing the item before setItem keeps setItem from replacing it with the section's cover
        // item.
        this.feedItem = feedItem;
        setItem(section);
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final boolean isActionDisabled(int componentAreFlags) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscriptions are only made once an item has been set; they use the section stored by
        // setItem.
        if (feedItem != null) {
            final Section section = this.section;
            // Each CONTRIBUTORS_UPDATED event is mapped to this item's contributor list, a list
            // equal to the previous one is dropped, and the rest update the avatars on the main
            // thread.
            section.sectionEvents.observeOf(new Section.SectionMessage[]{Section.SectionMessage.CONTRIBUTORS_UPDATED})
                    .compose(BindTransformer.bindView(this))
                    .map(new Func1<Section.SectionEvent, List<Contributor>>() {
                        @Override
                        public List<Contributor> call(Section.SectionEvent event) {
                            return ItemDisplayUtil.getContributors(event.section, feedItem);
                        }
                    })
                    .lift(OperatorDistinctUntilChanged.<List<Contributor>>instance())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<Contributor>>() {
                        @Override
                        public void onNext(List<Contributor> contributors) {
                            updateContributors(contributors);
                        }
                    });
            // For magazines, contributors are fetched on the io scheduler and passed to
            // SectionContributorsObserver for this section, which can in turn feed the update
            // stream above.
            if (section.isMagazine()) {
                FlapClient.getNetwork().magazineContributors(section.sectionData.remoteid)
                        .subscribeOn(Schedulers.io()).subscribe(new SectionContributorsObserver(section));
            }
        }
    }

    /**
     * Stores the section, takes its cover item if no item was bound, then fills the article count
     * icon, background, metrics, info, title, subtitle and contributor click handling.
     */
    public void setItem(final Section section) {
        this.section = section;
        if (feedItem == null) {
            feedItem = section.sectionCoverItem;
        }
        // Update the count drawable if this is a public magazine we don't need the drawable.
        if (section.isPublicMagazine()) {
            articleCountTextView.setCompoundDrawables(null, null, null, null);
        } else {
            // The drawable is mutated before tinting so the color filter, taken from the article
            // count text color, does not change other uses of the same drawable resource.
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_section_count, null);
            d.mutate().setColorFilter(ColorFilterUtil.createColorFilter(articleCountTextView.getCurrentTextColor()));
            articleCountTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        if (feedItem != null) {
            // Posted so the load runs after pending layout, when backgroundImageView may already
            // have a size to request the bitmap at.
            post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundImageView(feedItem);
                }
            });

            // On phones the article count text comes from the metrics callback; e.g. label "Items"
            // and count "2K" are shown as "Items 2k", and setTextOrHide decides whether the view
            // is shown at all.
            if (FlipboardApplication.instance.isPhoneMode()) {
                metricBarComponent.loadItemMetrics(feedItem, new MetricBarComponent.ArticleCountMetricListener() {
                    @Override
                    public void onArticleCount(String countString, String label) {
                        AndroidUtil.setTextOrHide(articleCountTextView, Format.format("%s %s",
                                label, countString.toLowerCase()));
                    }
                });
            } else {
                metricBarComponent.loadItemMetrics(feedItem, null);
            }

            AndroidUtil.setTextOrHide(infoTextView, ItemDisplayUtil.getCoverInfoText(feedItem));
            String title = feedItem.title;
            if (!JavaUtil.isEmpty(title)) {
                // 32dp of margin on each side of the title, in pixels.
                int padding = AndroidUtil.dpToPx(32.0f, getContext()) * 2;
                // The dimension is converted to dp because the sizing loop applies sizes in DIP
                // units.
                int originalSize = AndroidUtil.pxToDp(getResources().getDimensionPixelSize(R.dimen.results_biggest_text_size),
                        getContext());
                // The title may shrink by up to 15%, e.g. an original size of 40 tries 40 down to
                // 34.
                int minSize = (int) (originalSize * 0.85f);
                // Kept invisible while trial sizes are applied and measured, then shown after the
                // loop.
                titleTextView.setVisibility(INVISIBLE);
                titleTextView.setText(title);
                // Shrink the title until it fits the screen width, otherwise keep the original size
                for (int size = originalSize; size >= minSize; size--) {
                    titleTextView.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                    titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    );
                    if (titleTextView.getMeasuredWidth() + padding < AndroidUtil.getScreenWidth()) {
                        break;
                    }
                    // Resetting after each miss means that if not even minSize fits, the loop ends
                    // with the original size applied rather than the smallest.
                    titleTextView.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, originalSize);
                }
                titleTextView.setVisibility(VISIBLE);
            } else {
                titleTextView.setVisibility(GONE);
            }
            AndroidUtil.setTextOrHide(subtitleTextView, feedItem.getDescription());
        }

        // The listener is set even when there is no item, since it only needs the section.
        contributorInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With several contributors the cover opens magazine settings, but only once the
                // section's contributor list is loaded; otherwise it opens the profile section
                // linked in the section's meta, if any.
                if (contributorCount > 1) {
                    if (section.contributors == null || section.contributors.isEmpty()) {
                        return;
                    }
                    ActivityUtil.openSectionSettings(getContext(),
                            section.sectionData.remoteid, "magazine_cover");
                } else {
                    FeedSectionLink profileSection = section.getMeta().profileSectionLink;
                    if (profileSection != null) {
                        Section section = FlipboardManager.sharedInstance.currentUser.getOrAddSection(profileSection);
                        ActivityUtil.openSection(getContext(), section, "mag_cover");
                    }
                }
            }
        });
    }

    private void setInfoTextClickUrl(final String url) {
        infoTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL set by setBackgroundImageView with a generic view intent.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Shows contributor names and avatars, decides whether the invite option is offered, and
     * records the contributor count for the click handler.
     */
    final void updateContributors(List<Contributor> contributors) {
        if (contributors.size() > 1) {
            int padding = getResources().getDimensionPixelSize(R.dimen.contributor_info_padding) * 2;
            authorTextView.setVisibility(INVISIBLE);
            // Tries the contributor text with 3, 2 and then 1 as the count argument, keeping the
            // first that fits the screen width with padding; if none fits, the text for 1 stays
            // set.
            for (int i = 3; i > 0; i--) {
                authorTextView.setText(ItemDisplayUtil.getContributorsText(contributors, i));
                authorTextView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                if (authorTextView.getMeasuredWidth() + padding < AndroidUtil.getScreenWidth()) {
                    break;
                }
            }
            authorTextView.setVisibility(VISIBLE);
        } else {
            // With zero or one contributor the text is set once, and setTextOrHide decides whether
            // the view is shown.
            AndroidUtil.setTextOrHide(authorTextView, ItemDisplayUtil.getContributorsText(contributors, 1));
        }
        // The owner may invite others; a contributor only if the magazine allows it
        boolean canInvite;
        if (section.isMagazine()) {
            if (section.isOwnedBy(FlipboardManager.sharedInstance.currentUser)) {
                canInvite = true;
            } else if (section.sectionData != null && section.sectionData.magazineTarget != null) {
                User user = FlipboardManager.sharedInstance.currentUser;
                String magazineTarget = section.sectionData.magazineTarget;
                boolean isContributor = false;
                // The current user counts as a contributor when one of their magazines has the
                // same magazineTarget as this section.
                if (user.magazines != null) {
                    for (Magazine magazine : user.magazines) {
                        if (magazine.magazineTarget != null && magazine.magazineTarget.equals(magazineTarget)) {
                            isContributor = true;
                            break;
                        }
                    }
                }
                canInvite = isContributor && section.getMeta().magazineContributorsCanInviteOthers;
            } else {
                canInvite = false;
            }
        } else {
            canInvite = false;
        }
        // Stored for the contributor click handler set in setItem.
        contributorCount = contributors.size();
        contributorAvatars.setVisibility(VISIBLE);
        CoverContributors coverContributors = contributorAvatars;
        coverContributors.section = section;
        // Filling the avatar row is posted to the avatars view, and it receives the invite flag
        // and the list.
        coverContributors.post(new CoverContributorsFillRowRunnable(coverContributors, canInvite, contributors));
    }

    void setBackgroundImageView(FeedItem feedItem) {
        // Only the main item's image is used; without a main item, the default magazine image is
        // loaded.
        Image image = feedItem.mainItem != null ? feedItem.mainItem.getImage() : null;
        Load.CompleteLoader loader;
        if (image != null) {
            loader = Load.newLoader(getContext())
                    .load(image)
                    .load(image);
            // Tapping the info text then opens the largest available version of the cover image.
            setInfoTextClickUrl(image.getLargestAvailableUrl());
        } else {
            loader = Load.newLoader(getContext()).load(FlipboardManager.sharedInstance.getConfigSettings().DefaultMagazineImageURLString);
            if (feedItem.mainItem != null) {
                if (feedItem.mainItem.sourceURL != null) {
                    // Without an image, the info text opens the main item's source URL, and only
                    // if one exists.
                    setInfoTextClickUrl(feedItem.mainItem.sourceURL);
                }
            }
        }

        // Copied to a final local so the subscriber keeps the listener that was set when loading
        // began.
        final OnSectionCoverReadyListener listener = readyListener;
        if (listener != null) {
            // Requests the bitmap at the view's laid-out size, or at the screen size when the view
            // has not been laid out yet (width or height 0).
            loader.getBitmap(backgroundImageView.getWidth() > 0 ? backgroundImageView.getWidth() : AndroidUtil.getScreenWidth(),
                    backgroundImageView.getHeight() > 0 ? backgroundImageView.getHeight() : AndroidUtil.getScreenHeight())
                    .subscribe(new ObserverAdapter<Object>() {
                        @Override
                        public void onNext(Object bitmap) {
                            backgroundImageView.setBitmap((Bitmap) bitmap);
                        }

                        @Override
                        public void onCompleted() {
                            // The ready callback fires on completion, after the bitmap has been
                            // set.
                            listener.onCoverReady();
                        }
                    });
        } else {
            // With no listener the loader writes straight into the media view, and no ready
            // callback is made.
            loader.intoMediaView(backgroundImageView);
        }
    }

    public void setOnSectionCoverReadyListener(OnSectionCoverReadyListener listener) {
        readyListener = listener;
    }
}
