/*
 * Runs the feed-tuning panel that sits under a feed item and reacts to its header's "more" and
 * "less" tiles. When a tile becomes selected, the menu swaps the tuning list for a message, a
 * footer and either topic tags or show-less rows. When the tile is reset, the tuning list comes
 * back. Each toggle sends a positive or negative preference to the network client on the io
 * scheduler, and each selected tile also submits a usage event. sectionLinks, section, feedItem
 * and navFrom must be set before any tile is toggled. Child views are built lazily and then
 * reused, and they are removed and added again on every switch.
 */
package flipboard.gui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.TopicInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class HomeFeedTuningMenu extends FLViewGroup implements HomeFeedTuningMenuHeader.HomeFeedTuningTileListener {

    /**
     * Bound from the layout in onFinishInflate; it receives this menu's divider paint and reports
     * tile clicks back here.
     */
    HomeFeedTuningMenuHeader header;
    /**
     * Shown only while neither tile is selected; removed and set GONE otherwise.
     */
    public HomeFeedTuningMenuList tuningList;

    /**
     * Created on the first tile selection and reused after that; its text depends on which tile is
     * selected and whether any links are available.
     */
    private FLTextView messageView;
    /**
     * Built once, on the first "more" selection that finds unfollowed links, and kept afterwards
     * with that first set of topics.
     */
    private TopicTagList topicTagList;
    /**
     * Shared by both tile selections and added after the topic tags or show-less rows.
     */
    private View footerView;

    /**
     * Built once, on the first "less" selection with a non-empty sectionLinks, holding at most
     * five rows.
     */
    private ShowLessTopicList showLessList;

    /**
     * Set by the view binder during ButterKnife.bind, before the paint below is created.
     */
    int accentColor;
    /**
     * The same Paint object is handed to the header, which uses it to draw its middle divider.
     */
    Paint paint;

    /**
     * Must be non-null when a tile is selected, because both handlers read its size or iterate it.
     */
    public List<FeedSectionLink> sectionLinks;
    /**
     * Its sectionData.remoteid is sent with every preference, so it must be set before any tile or
     * topic click.
     */
    public Section section;
    public FeedItem feedItem;
    public String navFrom;

    public HomeFeedTuningMenu(Context context) {
        super(context);
    }

    public HomeFeedTuningMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeFeedTuningMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binding has to run before the header is used; the header's own transition listener is then
     * registered so its tiles ignore clicks while this view animates children in or out.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        LayoutTransition layoutTransition = getLayoutTransition();

        if (layoutTransition != null) {
            // Without a LayoutTransition on this view, the header's transitioning flag never
            // becomes true, and clicks are never blocked.
            layoutTransition.addTransitionListener(header.getTransitionListener());
        }

        header.setHomeFeedTuningTileListener(this);

        paint = new Paint();
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);
        // The stroke is one density-independent pixel wide; at density 2.0 the divider is drawn 2
        // px wide.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        header.dividerPaint = paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Header and tuning list get the parent's specs unchanged. The four swap-in views get an
        // exact width and an UNSPECIFIED height, so each takes its natural height.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measureChildView(header, widthMeasureSpec, heightMeasureSpec);
        measureChildView(tuningList, widthMeasureSpec, heightMeasureSpec);
        measureChildView(messageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChildView(footerView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChildView(topicTagList, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChildView(showLessList, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height is the sum of all six children with their margins, because they are stacked
        // vertically in onLayout.
        setMeasuredDimension(width, getTotalHeightWithMargins(header, messageView, footerView, tuningList, showLessList, topicTagList));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xPos = getPaddingLeft();
        int maxWidth = r - l - getPaddingRight();
        int yPos = getPaddingTop();
        int h = layoutChildFromTop(header, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        h = layoutChildFromTop(messageView, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        h = layoutChildFromTop(footerView, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        h = layoutChildFromTop(topicTagList, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        h = layoutChildFromTop(showLessList, yPos, xPos, maxWidth, Gravity.CENTER);
        yPos += h;
        layoutChildFromTop(tuningList, yPos, xPos, maxWidth, Gravity.CENTER);
    }

    /**
     * Only forwards to the tuning list; this view does not call the listener itself.
     */
    public void setHomeFeedTuningMenuListener(HomeFeedTuningMenuListener listener) {
        tuningList.setHomeFeedTuningMenuListener(listener);
    }

    /**
     * The header passes the tile's state from before the click, so true means the tile was just
     * reset and the tuning list returns. False means the tile is now selected.
     */
    @Override
    public final void onMoreTileToggled(boolean selected) {
        if (selected) {
            showTuningList();
        } else {
            // Each view is removed before being added again, since Android's addView throws when
            // the child still has a parent.
            removeView(tuningList);
            tuningList.setVisibility(GONE);
            if (showLessList != null) {
                removeView(showLessList);
                showLessList.setVisibility(GONE);
            }

            if (messageView == null) {
                messageView = (FLTextView) View.inflate(getContext(), 2130903210, null);
            } else {
                removeView(messageView);
                messageView.setVisibility(VISIBLE);
            }

            // Keeps only links whose section the user does not follow. A link with no matching
            // user section counts as unfollowed; for example, three links with one followed leaves
            // two.
            List<FeedSectionLink> unusedLinks = new ArrayList<>(sectionLinks.size());

            for (FeedSectionLink link : sectionLinks) {
                Section linkSection = FlipboardManager.instance.user.findSection(link.remoteid);
                boolean followed = linkSection != null && linkSection.isFollowed();

                if (!followed) {
                    unusedLinks.add(link);
                }
            }

            if (unusedLinks.isEmpty()) {
                messageView.setText(getResources().getString(2131428139));
            } else {
                messageView.setText(getResources().getString(2131428138));

                if (topicTagList == null) {
                    // Topics, the row limit and the click listener are set only on this first
                    // creation; later selections just make the same list visible again.
                    topicTagList = (TopicTagList) View.inflate(getContext(), 2130903469, null);
                    topicTagList.setMaxRows(3);
                    topicTagList.setTopics(unusedLinks);
                    topicTagList.setOnTopicClickedListener(new SelectableTopicTagView.OnTopicClickedListener() {
                        @Override
                        public void onTopicClicked(TopicInfo info) {
                            // The sent flag is the inverse of info.isSelected, and the same
                            // isSelected value then chooses between following and unfollowing the
                            // topic.
                            sendPreference(true, "topic", info.remoteid, section, !info.isSelected);

                            if (info.isSelected) {
                                selectTopic(info);
                            } else {
                                deselectTopic(info);
                            }
                        }
                    });
                } else {
                    topicTagList.setVisibility(VISIBLE);
                }

                addView(topicTagList);
                addFooterView();
            }
            addView(messageView);
            trackAction(UsageEvent.EventAction.show_more);
        }

        // Sent on every toggle in either direction, carrying the same flag the header passed in.
        sendPreference(true, "url", feedItem.getSourceURL(), section, selected);
    }

    @Override
    public final void onLessTileToggled(boolean selected) {
        if (selected) {
            showTuningList();
        } else {
            // Mirrors onMoreTileToggled but hides the topic tags, shows rows for all section links
            // rather than only unfollowed ones, and sends negative preferences.
            removeView(tuningList);
            tuningList.setVisibility(GONE);
            if (topicTagList != null) {
                removeView(topicTagList);
                topicTagList.setVisibility(GONE);
            }

            if (messageView == null) {
                messageView = (FLTextView) View.inflate(getContext(), 2130903210, null);
            } else {
                removeView(messageView);
                messageView.setVisibility(VISIBLE);
            }

            if (sectionLinks.isEmpty()) {
                messageView.setText(getResources().getString(2131428136));
            } else {
                messageView.setText(getResources().getString(2131428135));
                if (showLessList == null) {
                    showLessList = (ShowLessTopicList) View.inflate(getContext(), 2130903422, null);
                    showLessList.setMaxRows(5);
                    ShowLessItemRow.OnRowClickListener rowClickListener = new ShowLessItemRow.OnRowClickListener() {
                        @Override
                        public void onRowClick(FeedSectionLink item, boolean selected) {
                            sendPreference(false, "topic", item.remoteid, section, selected);
                        }
                    };
                    // One row per link, up to the list's row limit
                    int linkCount = sectionLinks.size();
                    // The loop stops at whichever is smaller, the link count or maxRows; seven
                    // links with maxRows 5 give five rows, with links 0 through 4.
                    for (int index = 0; index < linkCount && index < showLessList.maxRows; index++) {
                        FeedSectionLink link = sectionLinks.get(index);
                        ShowLessItemRow row = (ShowLessItemRow) View.inflate(showLessList.getContext(), 2130903421, null);
                        row.setTitle(link.title);
                        row.setItem(link);
                        row.setOnRowClickListener(rowClickListener);
                        showLessList.addView(row);
                    }
                } else {
                    showLessList.setVisibility(VISIBLE);
                }
                addView(showLessList);
                addFooterView();
            }
            addView(messageView);
            trackAction(UsageEvent.EventAction.show_less);
        }

        // Negative preference for the item's source URL, sent whether the tile was selected or
        // reset.
        sendPreference(false, "url", feedItem.getSourceURL(), section, selected);
    }

    private void addFooterView() {
        // Inflated with this view as the parent but not attached, so its layout params come from
        // this group while addView below attaches it.
        if (footerView == null) {
            footerView = LayoutInflater.from(getContext()).inflate(2130903208, this, false);
        } else {
            removeView(footerView);
            footerView.setVisibility(VISIBLE);
        }

        addView(footerView);
    }

    /**
     * The event carries the current section and item plus navFrom, and is submitted as soon as it
     * is built.
     */
    private void trackAction(UsageEvent.EventAction action) {
        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, action, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Hides every swap-in view that exists, and attaches the tuning list only when it has no
     * parent, so a repeated call does not add it twice.
     */
    private void showTuningList() {
        if (messageView != null) {
            removeView(messageView);
            messageView.setVisibility(GONE);
        }
        if (footerView != null) {
            removeView(footerView);
            footerView.setVisibility(GONE);
        }
        if (topicTagList != null) {
            removeView(topicTagList);
            topicTagList.setVisibility(GONE);
        }
        if (showLessList != null) {
            removeView(showLessList);
            showLessList.setVisibility(GONE);
        }
        if (tuningList.getParent() == null) {
            addView(tuningList);
        }
        tuningList.setVisibility(VISIBLE);
    }

    /**
     * positive picks the positive or negative preferences endpoint; each request carries the
     * section's remoteid and the current time in milliseconds. subscribeOn moves the request onto
     * the io scheduler, off the calling thread.
     */
    static void sendPreference(boolean positive, String type, String id, Section section, boolean selected) {
        if (positive) {
            Observable observable = FlapClient.getNetwork().positivePreferences(type, id, section.sectionData.remoteid, System.currentTimeMillis(), selected).subscribeOn(Schedulers.io());
            observable.subscribe(new SubscriberAdapter());
        } else {
            Observable observable = FlapClient.getNetwork().negativePreferences(type, id, section.sectionData.remoteid, System.currentTimeMillis(), selected).subscribeOn(Schedulers.io());
            observable.subscribe(new SubscriberAdapter());
        }
    }

    /**
     * Uses the user's existing section for the topic when one exists; otherwise it builds a new
     * Section from the TopicInfo before subscribing to it.
     */
    static void selectTopic(TopicInfo info) {
        Section section = FlipboardManager.instance.user.findSection(info.remoteid);

        if (section == null) {
            section = new Section(info);
        }

        FlipboardManager.instance.user.subscribeSectionWithOptions(section, true, true, "tuner");
    }
    /**
     * Unfollows only a section the user already has and follows; otherwise it does nothing.
     */
    static void deselectTopic(TopicInfo info) {
        Section section = FlipboardManager.instance.user.findSection(info.remoteid);

        if (section != null && section.isFollowed()) {
            FlipboardManager.instance.user.removeSection(section, true, true, "tuner");
        }
    }

    /**
     * Passed through to HomeFeedTuningMenuList; this file never calls it.
     */
    public interface HomeFeedTuningMenuListener {
        void onTuningChanged();
    }
}
