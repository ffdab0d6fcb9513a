/*
 * Displays an album feed item: a title, attribution, an optional topic tag and a grid of images
 * arranged by the best-scoring section page template. onFinishInflate binds the child views and
 * hides those that one device class does not use. bind fills in text and tags from the item and
 * must come before the first measure, which reads feedItem. On the first measure, onMeasure picks
 * the template, inflates one media view per item the template places, and sizes each view to its
 * area within the height left over after the text rows. onLayout then positions the text rows and
 * places the images through layoutMediaViews. The tablet layout puts the header at the top; the
 * phone layout stacks the images above a bottom block.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.Attribution;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionPageTemplate;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumItemView extends ViewGroup implements SectionViewHolder {
    public FLButton imageCount;
    public View share;
    public View flipIt;
    public FLStaticTextView title;
    public FLStaticTextView hostMention;
    public ItemActionBar itemActionBar;
    public Attribution attribution;
    TopicTagView topicTagView;
    private ArrayList<FLMediaView> mediaViews;
    FeedItem feedItem;
    Section section;
    private OnClickListener clickListener;
    /**
     * Read from dimension resources while the view is constructed. margin pads the text rows and
     * gutter separates adjacent images.
     */
    final int margin = getResources().getDimensionPixelSize(2131689556);
    final int gutter = getResources().getDimensionPixelSize(2131689570);
    /**
     * Set on the first measure and never reset, so the template and its media views stay the same
     * for later binds.
     */
    private Group layoutGroup;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        setPadding(0, 0, 0, 0);
        ButterKnife.bind(this);
        // Views that one device class never measures report a measured size of 0, and the width
        // and height sums in onMeasure depend on that.
        if (!FlipboardApplication.instance.isTablet) {
            share.setVisibility(GONE);
            flipIt.setVisibility(GONE);
            imageCount.setVisibility(GONE);
            hostMention.setVisibility(GONE);
        } else {
            itemActionBar.setVisibility(GONE);
        }
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;

        share.setTag(feedItem);
        flipIt.setTag(feedItem);

        title.setText(feedItem.getTitle());
        setTag(feedItem);

        attribution.bind(section, feedItem);

        // An album whose primary item is a status with no detail link gives each child the primary
        // as its only referrer, keeping any referrer list a child already has.
        boolean imageOnly = feedItem.getPrimaryItem().getDetailSectionLink() == null;
        if (imageOnly) {
            FeedItem primaryItem = feedItem.getPrimaryItem();
            if (primaryItem.isStatus()) {
                for (FeedItem item : feedItem.items) {
                    if (item != null) {
                        if (item.referredByItems == null) {
                            item.referredByItems = Collections.singletonList(primaryItem);
                        }
                    }
                }
            }
        }

        // The count is the larger of the declared total and the loaded items, so a total of 12
        // with 5 loaded shows 12. A count of zero hides the button.
        int totalCount = Math.max(feedItem.totalCount, feedItem.items.size());
        if (totalCount > 0) {
            imageCount.setText(Format.format(getContext().getString(2131427890), totalCount));
            imageCount.setTag(feedItem);
        } else {
            imageCount.setVisibility(GONE);
        }

        if (!FlipboardApplication.instance.isTablet) {
            itemActionBar.bind(section, feedItem);
        } else {
            // The host is taken in order from hostDisplayName, then the author URL's host, then
            // the source URL's host; if none is found, hostMention is left as it was.
            String source = null;
            FeedItem sourceItem = feedItem.getPrimaryItem().getOriginal();
            if (sourceItem.hostDisplayName != null) {
                source = sourceItem.hostDisplayName;
            } else if (sourceItem.authorURL != null) {
                source = HttpUtil.getHost(sourceItem.authorURL);
            } else if (sourceItem.sourceURL != null) {
                source = HttpUtil.getHost(sourceItem.sourceURL);
            }
            if (source != null) {
                hostMention.setVisibility(VISIBLE);
                hostMention.setText(source);
            }
        }

        FeedSectionLink link = feedItem.getTopicSectionLink();
        // The topic tag is shown only for a link that has a non-empty title.
        if (link == null || TextUtils.isEmpty(link.title)) {
            topicTagView.setVisibility(GONE);
        } else {
            topicTagView.bind(section, feedItem, link);
            topicTagView.setVisibility(VISIBLE);
        }
        topicTagView.setSelected(true);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The view always takes the full spec sizes, whatever the spec modes are.
        this.setMeasuredDimension(width, height);

        final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        if (FlipboardApplication.instance.isTablet) {
            share.measure(widthSpec, heightSpec);
            flipIt.measure(widthSpec, heightSpec);
            imageCount.measure(widthSpec, widthSpec);
        }

        // An unspecified height lets the topic tag size itself to its content.
        topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        int titleLength = feedItem.title != null ? feedItem.title.length() : 0;
        // The space left for the title is the width minus four margins and the widths of the three
        // header controls, which are 0 on phones: width 1080 with margin 30 leaves 960.
        int titleMaxWidth = width - margin - share.getMeasuredWidth() - margin - flipIt.getMeasuredWidth() - margin - imageCount.getMeasuredWidth() - margin;

        if (!FlipboardApplication.instance.isTablet) {
            // On phones, titles of 80 characters or more use a different text-size dimension than
            // shorter ones.
            if (titleLength >= 80) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(2131689932));
            } else {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(2131689931));
            }
        }

        title.measure(MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.AT_MOST), heightSpec);
        if (FlipboardApplication.instance.isTablet) {
            hostMention.measure(MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.AT_MOST), heightSpec);
        }

        attribution.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY), heightSpec);
        if (!FlipboardApplication.instance.isTablet) {
            itemActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        // The height taken by text is the larger of title plus host mention and the tallest header
        // control, plus attribution, one margin and the action bar. For example, 60 vs 48 gives
        // 60, then 60 + 40 + 16 + 56 = 172.
        int invisibleHeightForMediaViews = Math.max(title.getMeasuredHeight() + hostMention.getMeasuredHeight(), JavaUtil.max(new int[]{share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight()}));
        invisibleHeightForMediaViews += attribution.getMeasuredHeight() + margin + itemActionBar.getMeasuredHeight();
        if (FlipboardApplication.instance.isTablet) {
            invisibleHeightForMediaViews += margin;
        }

        // Portrait means the width is less than the height left for the images: 1080 by 1920 with
        // 172 reserved gives 1080 < 1748, so portrait.
        boolean isPortrait = width < height - invisibleHeightForMediaViews;
        if (layoutGroup == null) {
            int bestScore = Integer.MIN_VALUE;
            List<SectionPageTemplate> templates = FlipboardApplication.instance.sectionLayouts;
            for (SectionPageTemplate template : templates) {
                // A template qualifies when it is not dontUseNormally and either has more than one
                // area or the album has at most one item. The highest Group.score wins and ties
                // keep the earlier template. At least one template must qualify, since layoutGroup
                // is used right after.
                if ((template.areas.size() > 1 || feedItem.items.size() <= 1) && !template.dontUseNormally) {
                    final Group group = new Group(section, template, feedItem.items, null, isPortrait, width, height - invisibleHeightForMediaViews, false);
                    if (group.score > bestScore) {
                        bestScore = group.score;
                        layoutGroup = group;
                    }
                }
            }

            // One media view per item the group placed, in group order; view i is paired with
            // template area i in both measure and layout.
            mediaViews = new ArrayList<FLMediaView>(layoutGroup.items.size());
            for (int i = 0, l = layoutGroup.items.size(); i < l; i++) {
                FLMediaView imageView = (FLMediaView) inflate(getContext(), 2130903288, null);
                mediaViews.add(imageView);
                if (clickListener != null) {
                    imageView.setOnClickListener(clickListener);
                }
                FeedItem item = layoutGroup.items.get(i);
                Load.newLoader(getContext()).load(item.getImage()).intoMediaView(imageView);
                imageView.setTag(item);
                addView(imageView);
            }
            // The topic tag was added before these images, so it is brought forward to draw over
            // them.
            bringChildToFront(topicTagView);
        }

        // Each area's fractions are scaled by the width and the remaining height, clipped to the
        // container, and reduced by the gutter on any side not touching the top or left edge. For
        // example, x 0.5 and w 0.5 at width 1000 with gutter 8 gives x 500 and w 492.
        for (int i = 0, l = mediaViews.size(); i < l; i++) {
            View imageView = mediaViews.get(i);
            SectionPageTemplate.Area area = layoutGroup.template.getAreas(isPortrait).get(i);
            int w = (int) (area.getWidth(isPortrait) * width);
            int h = (int) (area.getHeight(isPortrait) * (height - invisibleHeightForMediaViews));
            final int x = (int) (area.getX(isPortrait) * width);
            final int y = (int) (area.getY(isPortrait) * (height - invisibleHeightForMediaViews));
            w = Math.min(width - x, w);
            h = Math.min((height - invisibleHeightForMediaViews) - y, h);
            if (area.getX(isPortrait) > 0) {
                w -= gutter;
            }
            if (area.getY(isPortrait) > 0) {
                h -= gutter;
            }
            imageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bottom) {
        int w = r - l;
        int h = bottom - t;
        int x = margin;
        int y = margin;
        if (FlipboardApplication.instance.isTablet) {
            y += title.getMeasuredHeight();
            // On tablets the title starts one margin in from the top-left corner, with the host
            // mention directly below it.
            title.layout(x, margin, x + title.getMeasuredWidth(), y);
            int hostMentionHeightBottom = y + hostMention.getMeasuredHeight();
            if (hostMention.getVisibility() != GONE) {
                hostMention.layout(x, y, x + hostMention.getMeasuredWidth(), hostMentionHeightBottom);
            }
            // The header controls are placed from the right edge leftward in the order share,
            // flipIt, imageCount, with a margin between them, each vertically centered on half of
            // actionBarHeight.
            x = w - margin;
            y = margin;
            int actionBarHeight = margin;
            actionBarHeight += JavaUtil.max(new int[]{share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight()});
            for (View v : new View[]{share, flipIt, imageCount}) {
                x = x - v.getMeasuredWidth();
                final int halfView = actionBarHeight / 2;
                v.layout(x, y + halfView - (v.getMeasuredHeight() / 2), x + v.getMeasuredWidth(), y + halfView + (v.getMeasuredHeight() / 2));
                x -= margin;
            }

            // Attribution starts below whichever ends lower, the header controls or the host
            // mention.
            y = Math.max(actionBarHeight, hostMentionHeightBottom);
            attribution.layout(margin, y, margin + attribution.getMeasuredWidth(), y + attribution.getMeasuredHeight());

            y = y + attribution.getMeasuredHeight() + margin;
            // The images fill the height below the attribution and its trailing margin.
            layoutMediaViews(y, w, h - y);
        } else {
            // The phone layout is built from the bottom up: the action bar at the bottom,
            // attribution above it, then the title, the images above the title with a margin gap,
            // and the topic tag two margins above the title's top, over the images.
            y = h - itemActionBar.getMeasuredHeight();
            itemActionBar.layout(0, y, itemActionBar.getMeasuredWidth(), y + itemActionBar.getMeasuredHeight());
            y = y - attribution.getMeasuredHeight();
            attribution.layout(0, y, w, y + attribution.getMeasuredHeight());
            y -= title.getMeasuredHeight();
            title.layout(margin, y, margin + title.getMeasuredWidth(), y + title.getMeasuredHeight());
            layoutMediaViews(0, w, y - margin);
            y -= margin * 2;
            topicTagView.layout(margin, y - topicTagView.getMeasuredHeight(), margin + topicTagView.getMeasuredWidth(), y);
        }
    }

    /**
     * Places each media view at its template area's fractions of the box, offset by the gutter
     * where the area does not touch the top or left edge. Sizes come from onMeasure, and
     * orientation is recomputed from this box instead of being taken from onMeasure.
     */
    private void layoutMediaViews(int top, int width, int height) {
        boolean isPortrait = width < height;

        for (int i = 0, l = mediaViews.size(); i < l; i++) {
            View imageView = mediaViews.get(i);
            SectionPageTemplate.Area area = layoutGroup.template.getAreas(isPortrait).get(i);
            int x = (int) (area.getX(isPortrait) * width);
            if (area.getX(isPortrait) > 0) {
                x += gutter;
            }
            int y = (int) (area.getY(isPortrait) * height);
            if (area.getY(isPortrait) > 0) {
                y += gutter;
            }
            y += top;
            imageView.layout(x, y, x + imageView.getMeasuredWidth(), y + imageView.getMeasuredHeight());
        }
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
    public final View getActionView(int subViewId) {
        // Only sub-view 0, the flip action, exists: flipIt on tablets, or the action bar's flip
        // button if it is visible on phones. Any other id gives null, which
        // setOnActionClickListener ignores.
        switch (subViewId) {
            case 0:
                return FlipboardApplication.instance.isTablet ? flipIt : itemActionBar.getFlipButtonIfVisible(subViewId);
            default:
                return null;
        }
    }

    @Override
    public final void setOnActionClickListener(int subviewId, OnClickListener clickListener) {
        View view = getActionView(subviewId);
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }

    @Override
    public final boolean isActionDisabled(int prevSwp) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    public SectionPageTemplate getAlbumTemplate() {
        // Null until the first measure has chosen a template.
        return layoutGroup != null ? layoutGroup.template : null;
    }
}
