/*
 * Renders a feed item's attribution block: a reason line, an avatar or a face pile of referrers,
 * the author title with a service icon, a date, a subtitle, a caption, an original-author row, a
 * caret menu, and like, reply and share buttons. onFinishInflate must run first, because it finds
 * or binds every child that bind, onMeasure and onLayout dereference. bind decides content and
 * visibility, and both layout passes read only those visibilities and measured sizes, so whatever
 * bind hides takes no room. onMeasure stores contentEmpty for onLayout, and refreshColors sets
 * flipboardItem, which bind reads right after calling it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributionServiceInfo extends AttributionBase {
    private ImageView authorImageView;
    private FLStaticTextView authorNameView;
    /**
     * The original author's image and name, laid out as one row by layoutRow in onLayout; assigned
     * only in bind's original-author branch.
     */
    private List<View> authorViews;
    private FLStaticTextView dateTextView;
    private FLTextView subtitleTextView;
    private FLTextView captionTextView;
    private FacePileView facePileView;

    // Bound by the view binder
    public FLChameleonImageView caretIcon;
    /**
     * Tapping it opens the tuning popover. setCaretEnabled toggles it, and when it is visible
     * onMeasure reserves its width and onLayout pins it to the right edge.
     */
    public View caretIconWrapper;
    public FLTextView reasonTextField;

    // Internal state
    boolean socialCard;
    /**
     * Set only when the original-author row is prepared; while it is non-null, bind leaves the
     * caption hidden.
     */
    private FeedItem originalItem;
    /**
     * Set true by refreshColors for isFlipboardItem primary items; bind reads it to hide the
     * avatar in single-author sections.
     */
    private boolean flipboardItem;
    /**
     * Computed in onMeasure as whether nothing above the reason line has height; onLayout uses it
     * to place the caret and the date. Starts true.
     */
    private boolean contentEmpty = true;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the context is not an activity, so the cast is skipped there and
        // activity stays null.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        // Filled by bind with whichever like, reply and share buttons it creates; onMeasure sizes
        // them and onLayout places them as one row.
        actionViews = new ArrayList<>();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the block opens comments for the primary item, except on
                // social cards.
                if (!socialCard) {
                    SocialHelper.openComments(primaryItem, section, activity, "layout_button");
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These children are found by id, while caretIcon, caretIconWrapper and reasonTextField
        // come from ButterKnife below; all of them must be set before bind runs.
        avatarView = (ImageView) findViewById(2131886323);
        titleTextView = (FLTextView) findViewById(2131886324);
        serviceIconView = (FLMediaView) findViewById(2131886325);
        dateTextView = (FLStaticTextView) findViewById(2131886326);
        subtitleTextView = (FLTextView) findViewById(2131886327);
        captionTextView = (FLTextView) findViewById(2131886329);
        authorImageView = (ImageView) findViewById(2131886330);
        authorNameView = (FLStaticTextView) findViewById(2131886331);

        ButterKnife.bind(this);
        // Base caret tint; setInverted swaps it for the inverted tint.
        caretIcon.setDefaultColorResource(2131820659);
        caretIconWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads section and feedItem at tap time, so the popover concerns the most
                // recently bound item.
                FlipboardUtil.showTuningPopover(section, feedItem, caretIcon, "layout");
            }
        });
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        feedItem = item;
        this.section = section;
        // The item is kept as the view's tag so callers can recover it from the view.
        setTag(item);
        this.primaryItem = item.getPrimaryItem();

        if (item.hideTimelineDate()) {
            dateTextView.setVisibility(GONE);
        } else {
            // dateCreated is in seconds and the formatter takes milliseconds, so 1,700 s becomes
            // 1,700,000 ms. The long literal keeps the product in long arithmetic, so large values
            // can't overflow int.
            String dateString = TimeUtil.formatSmart(getContext(), item.dateCreated * 1000L).toString();
            dateTextView.setText(dateString);
            dateTextView.setVisibility(VISIBLE);
        }

        CharSequence attributionTextString = ItemDisplayUtil.getReasonText(item, section, "sectionLink", inverted);
        // An empty reason hides the field, which in turn makes onMeasure set contentEmpty true.
        if (TextUtils.isEmpty(attributionTextString)) {
            reasonTextField.setVisibility(GONE);
        } else {
            reasonTextField.setVisibility(VISIBLE);
            reasonTextField.setText(attributionTextString);
        }

        // With no service item outside a social card, only the avatar is hidden; the rest of this
        // method is skipped, so the other children keep whatever state they already had.
        if (!item.hasServiceItem() && !socialCard) {
            avatarView.setVisibility(GONE);
        } else {
            // This local shadows the field; its value is copied into the field only when the
            // original-author row is shown.
            FeedItem originalItem = primaryItem.getOriginal();
            // The primary item's service config supplies the service icon URL and decides whether
            // sharing is offered.
            ConfigService previousService = FlipboardManager.sharedInstance.getConfigService(primaryItem.socialServiceName());

            boolean useFacePileView = false;
            // A face pile is used only once two referrers are status items with an author link and
            // a valid image. For referrers [valid, no image, valid] the count goes 1, 1, 2 and the
            // loop stops at the third.
            if (item.hasReferredByItems()) {
                int facePileItems = 0;
                for (int i = 0, count = item.referredByItems.size(); i < count; i++) {
                    FeedItem referredByItem = item.referredByItems.get(i);
                    if (referredByItem.isStatus() && referredByItem.getAuthorSectionLink() != null) {
                        if (referredByItem.authorImage != null && referredByItem.authorImage.hasValidUrl()) {
                            facePileItems += 1;
                        }
                    }
                    if (facePileItems > 1) {
                        useFacePileView = true;
                        break;
                    }
                }
            }

            if (useFacePileView) {
                // A new face pile is created and added as a child. It is laid out in the avatar's
                // slot, so the avatar is hidden.
                facePileView = new FacePileView(getContext());
                facePileView.setItems(item.referredByItems);
                addView(facePileView);
                avatarView.setVisibility(GONE);
            } else {
                titleTextView.setVisibility(VISIBLE);

                final FeedSectionLink authorLink = item.getAuthorSectionLink();
                // When the item is its own primary item and has an author link, that link supplies
                // the title and the avatar, and no service icon is shown.
                if (item == primaryItem && authorLink != null) {
                    titleTextView.setText(authorLink.title);
                    if (authorLink.image != null) {
                        avatarView.setVisibility(VISIBLE);
                        Load.newLoader(activity)
                                .load(authorLink.image)
                                .into(avatarView);
                    } else {
                        avatarView.setVisibility(GONE);
                    }
                    serviceIconView.setVisibility(GONE);
                } else {
                    boolean isFlipboardItem = primaryItem.service != null && primaryItem.service.equals("flipboard");
                    // The original author is shown only outside social cards, when the primary
                    // item is a reshare of a different original and isFlipboardItem is false.
                    if (!socialCard && originalItem != primaryItem && !isFlipboardItem) { // Show the original author
                        this.originalItem = originalItem;
                        String originalAuthor = this.originalItem.getAuthorDisplayName();
                        if (!TextUtils.isEmpty(originalAuthor)) {
                            authorNameView.setVisibility(VISIBLE);
                            authorImageView.setVisibility(VISIBLE);
                            authorNameView.setText(originalAuthor);
                        } else {
                            authorNameView.setVisibility(GONE);
                            authorImageView.setVisibility(GONE);
                        }

                        authorViews = Arrays.asList(this.authorImageView, this.authorNameView);
                        previousService = FlipboardManager.sharedInstance.getConfigService(primaryItem.socialServiceName()); // Use icon for primary item
                    }

                    // Without an author image, the avatar shows the placeholder resource alone.
                    if (primaryItem.authorImage != null && primaryItem.authorImage.getImage() != null) {
                        Load.newLoader(activity)
                                .placeholder(2130837651)
                                .load(primaryItem.authorImage.getImage())
                                .into(avatarView);
                    } else {
                        avatarView.setImageResource(2130837651);
                    }
                    titleTextView.setText(primaryItem.getAuthorDisplayName());

                    // Show a service icon unless the item is from googlereader or flipboard, or the service has no icon
                    if (primaryItem.service != null && !primaryItem.service.equals("googlereader") && !isFlipboardItem &&
                            previousService != null && previousService.icon32URL != null) {
                        Load.newLoader(getContext()).load(previousService.icon32URL).intoMediaView(serviceIconView);
                        serviceIconView.setVisibility(VISIBLE);
                    } else {
                        serviceIconView.setVisibility(GONE);
                    }
                }

                // Links
                final FeedSectionLink authorSectionLink = primaryItem.getAuthorSectionLink();
                // The avatar opens the author's section only when the link has a remoteid;
                // otherwise no click listener is set here.
                if (authorSectionLink != null && authorSectionLink.remoteid != null) {
                    avatarView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityUtil.openSectionLink(getContext(), authorSectionLink, "layout");

                        }
                    });
                }

                if (primaryItem.canLike) {
                    // Each button is inflated from the same layout, given its own id, and added
                    // both as a child and to actionViews, which is what makes onMeasure and
                    // onLayout include it. After a like, refreshColors runs the color update
                    // again.
                    likeButton = (AttributionButtonWithText) View.inflate(activity, 2130903088, null);
                    likeButton.setId(2131886085);
                    addView(likeButton);
                    actionViews.add(likeButton);
                    likeButton.setTag(primaryItem);
                    likeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialHelper.likeItem(feedItem, activity, section, "layout");
                            refreshColors();
                        }
                    });
                }

                if (primaryItem.canReply && !socialCard) {
                    replyButton = (AttributionButtonWithText) View.inflate(activity, 2130903088, null);
                    replyButton.setId(2131886084);
                    addView(replyButton);
                    actionViews.add(replyButton);
                    // Unlike the like button, the reply button is tagged with the bound item
                    // rather than the primary item.
                    replyButton.setTag(item);
                    replyButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialHelper.openComments(primaryItem, section, activity, "layout_button");
                        }
                    });
                }

                if (primaryItem.canShare(previousService)) {
                    shareButton = (AttributionButtonWithText) View.inflate(activity, 2130903088, null);
                    shareButton.setId(2131886087);
                    addView(shareButton);
                    actionViews.add(shareButton);
                    shareButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share source label is social_card on social cards and layout
                            // otherwise.
                            SocialHelper.shareToService(activity, section, item,
                                    (socialCard ? "social_card" : "layout")
                            );
                        }
                    });
                }

                // Commentary is updated only when the primary item can be replied to or liked.
                if (primaryItem.canReply || primaryItem.canLike) {
                    updateCommentary(primaryItem.commentary);
                }

                String caption = primaryItem.getPlainText();
                // The caption is shown only when the item doesn't hide it, no original-author row
                // was prepared on this view, and the text is non-empty.
                if (!item.hideCaptionInAttribution && this.originalItem == null && caption != null && caption.length() > 0) {
                    if (socialCard) {
                        // Social cards lift the line limit and linkify section links in the
                        // caption; other cards show plain text.
                        captionTextView.setMaxLines(100000);
                        captionTextView.setText(FLTextUtil.linkifyTextHighlight(caption, primaryItem.sectionLinks, section, item.flintAd, "sectionLink", inverted));
                    } else {
                        captionTextView.setText(caption);
                    }

                    captionTextView.setVisibility(VISIBLE);
                } else {
                    captionTextView.setVisibility(GONE);
                }

                CharSequence attributionText = ItemDisplayUtil.getAttributionText(primaryItem, section, "sectionLink", ContextCompat.getColor(getContext(), 2131820779), inverted, socialCard);
                // The subtitle is hidden when the attribution text is empty.
                if (TextUtils.isEmpty(attributionText)) {
                    subtitleTextView.setVisibility(GONE);
                } else {
                    subtitleTextView.setVisibility(VISIBLE);
                    subtitleTextView.setText(attributionText);
                }

                // refreshColors must run before the check below, because it is what sets
                // flipboardItem.
                needsRefresh = false;
                refreshColors();

                // In single-author sections the avatar is dropped for isFlipboardItem cards, and
                // the title is dropped too when there is no caption.
                if (section.singleAuthor && !socialCard && flipboardItem) {
                    avatarView.setVisibility(GONE);
                    if (captionTextView.getVisibility() == GONE) titleTextView.setVisibility(GONE);
                } else if (subtitleTextView.getText().toString().startsWith(titleTextView.getText().toString())) {
                    titleTextView.setVisibility(GONE);
                }

                // hideAvatar overrides every earlier avatar decision.
                if (item.hideAvatar) {
                    avatarView.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void setInverted(boolean invert) {
        // Colors, link highlights and caret tint change only when the value flips, but the
        // background is set on every call.
        if (invert != inverted) {
            inverted = invert;
            refreshColors();
            captionTextView.setLinkHighlight(invert);
            subtitleTextView.setLinkHighlight(invert);
            reasonTextField.setLinkHighlight(invert);
            caretIcon.setDefaultColorResource(invert ? 2131820874 : 2131820659);
            // facePileView exists only after a bind that chose the face pile.
            if (facePileView != null) {
                facePileView.setInverted(invert);
            }
        }
        setBackgroundResource(invert ? 2130838009 : 2130838008);
    }

    @Override
    protected final void refreshColors() {
        // Requires primaryItem, so bind must have run first. For isFlipboardItem primary items,
        // every action button is hidden.
        super.refreshColors();

        if (primaryItem.isFlipboardItem()) {
            for (View actionView : actionViews) {
                actionView.setVisibility(View.GONE);
            }
            flipboardItem = true;
        }
        // Caption and date colors follow inverted; inverted cards use the same color for both.
        captionTextView.setTextColor(getResources().getColor((inverted ? 2131820856 : 2131820849)));
        dateTextView.setTextColor(getResources().getColor(inverted ? 2131820856 : 2131820851));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used and the spec modes are ignored, so the parent's width is taken
        // as the full width.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Avatar
        if (avatarView.getVisibility() != GONE) {
            measureChild(avatarView);
        }

        // Service icon
        if (serviceIconView.getVisibility() != GONE) {
            measureChild(serviceIconView);
        }

        // Adjust available width
        int dateWidth = 0;
        // Gaps between avatar, title, icon and date: two spacings without a date, three with one.
        // With width 1000, avatar 100, icon 40, date 120, padding 10 and spacing 5, availableWidth
        // is 1000-100-40-120-40-15 = 685; a visible 48-wide caret then leaves 685-63 = 622.
        int adjustedSpacing = 2 * spacing;

        if (dateTextView.getVisibility() == GONE) {
            adjustedSpacing = 2 * spacing;
        } else {
            dateTextView.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            dateWidth = dateTextView.getMeasuredWidth();
            adjustedSpacing = 3 * spacing;
        }
        int availableWidth = maxWidth - avatarView.getMeasuredWidth() - serviceIconView.getMeasuredWidth()
                - dateWidth - 4 * padding - adjustedSpacing;

        if (caretIconWrapper.getVisibility() != GONE) {
            availableWidth -= caretIconWrapper.getMeasuredWidth() + padding + spacing;
        }

        int combinedHeight = 0;
        // The face pile and the text rows stack vertically, each limited to availableWidth, and
        // their heights add up in combinedHeight.
        if (facePileView != null && facePileView.getVisibility() != GONE) {
            facePileView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            combinedHeight += facePileView.getMeasuredHeight();
        }

        if (titleTextView.getVisibility() != GONE) {
            titleTextView.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            combinedHeight += titleTextView.getMeasuredHeight();
        }

        if (subtitleTextView.getVisibility() != GONE) {
            subtitleTextView.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            combinedHeight += subtitleTextView.getMeasuredHeight();
        }

        // Comment (body message)
        if (captionTextView.getVisibility() != GONE) {
            int commentWidth = maxWidth - 2 * padding;
            // If the title or subtitle is hidden, the caption sits beside the avatar and loses its
            // width plus two paddings. Otherwise it moves below the avatar and a spacing gap is
            // added, matching onLayout.
            if (titleTextView.getVisibility() == GONE || subtitleTextView.getVisibility() == GONE) {
                commentWidth -= avatarView.getMeasuredWidth() + 2 * padding;
            } else {
                combinedHeight += spacing;
            }
            captionTextView.measure(
                    MeasureSpec.makeMeasureSpec(commentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            combinedHeight += captionTextView.getMeasuredHeight();
        }

        // Author
        if (authorImageView.getVisibility() != View.GONE && authorNameView.getVisibility() != View.GONE) {
            authorImageView.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            authorNameView.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            // The author image and name share one row, so only the taller of the two counts.
            combinedHeight += Math.max(authorNameView.getMeasuredHeight(), authorImageView.getMeasuredHeight());
        }

        if (avatarView.getVisibility() != GONE) {
            // The text stack is never shorter than the avatar beside it.
            combinedHeight = Math.max(avatarView.getMeasuredHeight(), combinedHeight);
        }

        // Reason
        if (reasonTextField.getVisibility() != GONE) {
            // contentEmpty is true when nothing above the reason line has height; the reason then
            // adds its own height and one padding.
            contentEmpty = (combinedHeight == 0);
            reasonTextField.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            combinedHeight = combinedHeight + padding + reasonTextField.getMeasuredHeight();

        } else {
            contentEmpty = true;
        }

        // A block that shows only the date takes the date's height.
        if (combinedHeight == 0 && dateTextView.getVisibility() != GONE) {
            combinedHeight = dateTextView.getMeasuredHeight();
        }

        // Vertical dots menu
        if (caretIconWrapper.getVisibility() != GONE) {
            measureChild(caretIconWrapper);
        }

        // Action rows
        int prevHeight = 0;
        // Action buttons get exactly this dimension's height and a free width. They share one row,
        // so only the last visible one's height is added.
        int actionHeight = getResources().getDimensionPixelSize(2131689892);
        for (View actionView : actionViews) {
            if (actionView.getVisibility() != View.GONE) {
                actionView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(actionHeight, MeasureSpec.EXACTLY));
                prevHeight = actionView.getMeasuredHeight();
            }
        }

        // Account for vertical dots menu
        combinedHeight = Math.max(combinedHeight, caretIconWrapper.getMeasuredHeight() - 2 * padding);

        // Two paddings (top and bottom) when any header element is visible, otherwise one; for
        // example, combinedHeight 60, an action row of 40 and padding 10 give 120 or 110.
        if (titleTextView.getVisibility() == VISIBLE || subtitleTextView.getVisibility() == VISIBLE || avatarView.getVisibility() != GONE || dateTextView.getVisibility() != GONE || caretIconWrapper.getVisibility() != GONE) {
            setMeasuredDimension(maxWidth, combinedHeight + prevHeight + padding + padding);
        } else {
            setMeasuredDimension(maxWidth, combinedHeight + prevHeight + padding);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftX = padding;
        int topY = padding;
        boolean noActions = true;

        int maxWidth = right - left;
        // The avatar's right edge uses its measured height, and its bottom below uses its measured
        // width.
        int avatarRight = leftX + avatarView.getMeasuredHeight();

        // The reason line sits above the avatar, so everything else starts one padding below it.
        if (reasonTextField.getVisibility() != GONE) {
            // The reason field sits above the avatar
            reasonTextField.layout(leftX, topY, leftX + reasonTextField.getMeasuredWidth(), topY + reasonTextField.getMeasuredHeight());
            topY += reasonTextField.getMeasuredHeight() + padding;
        }

        if (avatarView.getVisibility() != GONE) {
            avatarView.layout(leftX, topY, avatarRight, topY + avatarView.getMeasuredWidth());
        }

        // The face pile takes the avatar's position.
        if (facePileView != null && facePileView.getVisibility() != GONE) {
            facePileView.layout(leftX, topY, leftX + facePileView.getMeasuredWidth(), topY + facePileView.getMeasuredHeight());
        }

        for (View actionView : actionViews) {
            if (actionView.getVisibility() != GONE) {
                noActions = false;
                break;
            }
        }
        // With no action buttons, no caption, no author row, and at most one of title or subtitle
        // next to the avatar, the text is centered on the avatar. An avatar of 100, title of 40
        // and subtitle of 30 give 50-20-15 = 15 pixels down.
        if (noActions
                && avatarView.getVisibility() != GONE
                && (titleTextView.getVisibility() == GONE || subtitleTextView.getVisibility() == GONE)
                && captionTextView.getVisibility() == GONE
                && authorImageView.getVisibility() == GONE) {
            int adjustment = avatarView.getMeasuredHeight() / 2 - titleTextView.getMeasuredHeight() / 2
                    - subtitleTextView.getMeasuredHeight() / 2;
            topY += adjustment;
        }
        // Text starts one padding right of the avatar, or at the left padding when the avatar is
        // hidden.
        if (avatarView.getVisibility() != GONE) {
            leftX = padding + avatarRight;
        } else {
            leftX = padding;
        }

        // Title
        int rightX = leftX + titleTextView.getMeasuredWidth();
        // bottomY marks where the subtitle will start.
        int bottomY = topY + titleTextView.getMeasuredHeight();
        titleTextView.layout(leftX, topY, rightX, bottomY);

        // Service icon
        int iconRight = rightX + spacing;

        // The service icon follows the title after one spacing and is vertically centered on it: a
        // title of 40 and an icon of 24 give an offset of 8.
        if (serviceIconView.getVisibility() != GONE) {
            iconRight += serviceIconView.getMeasuredWidth();
        } else {
            iconRight = rightX;
        }

        int iconY = (titleTextView.getMeasuredHeight() - serviceIconView.getMeasuredHeight()) / 2;
        serviceIconView.layout(rightX + spacing, topY + iconY, iconRight, topY + iconY + serviceIconView.getMeasuredHeight());

        // Vertical dots menu
        if (caretIconWrapper.getVisibility() != GONE) {
            // With content, the caret aligns with the text top. With no content but an avatar, its
            // icon is centered on the text top inside the wrapper (wrapper 48, icon 24, topY 10
            // gives -2). Otherwise it sits at the top edge.
            int offsetAdjustment = 0;
            if (!contentEmpty) {
                offsetAdjustment = topY - padding;
            } else if (avatarView.getVisibility() != GONE) {
                offsetAdjustment = topY - (caretIconWrapper.getMeasuredHeight() - caretIcon.getMeasuredHeight()) / 2;
            }
            caretIconWrapper.layout(maxWidth - caretIconWrapper.getMeasuredWidth(),
                    offsetAdjustment,
                    maxWidth,
                    offsetAdjustment + caretIconWrapper.getMeasuredHeight());
        }

        // Date
        if (dateTextView.getVisibility() != GONE) {
            int offset = topY;
            // When only the reason line has content, the date moves up beside it, at the top
            // padding.
            if (reasonTextField.getVisibility() != GONE && contentEmpty) {
                offset = padding;
            }
            int xOffset;
            // The date ends at the caret's left edge, or one padding from the right edge when
            // there is no caret.
            if (caretIconWrapper.getVisibility() != GONE) {
                xOffset = maxWidth - caretIconWrapper.getMeasuredWidth();
            } else {
                xOffset = maxWidth - padding;
            }
            dateTextView.layout(xOffset - dateTextView.getMeasuredWidth(),
                    offset,
                    xOffset,
                    offset + dateTextView.getMeasuredHeight());
        }

        // Subtitle
        topY = bottomY;
        // The subtitle goes directly below the title.
        if (subtitleTextView.getVisibility() != GONE) {
            topY += subtitleTextView.getMeasuredHeight();
            subtitleTextView.layout(leftX, bottomY, leftX + subtitleTextView.getMeasuredWidth(), topY);
        }

        // Caption
        if (captionTextView.getVisibility() != GONE) {
            int captionLeft = leftX;
            // With both title and subtitle shown, the caption moves under the avatar and starts at
            // the left padding, matching the wider width onMeasure gave it.
            if (titleTextView.getVisibility() != GONE && subtitleTextView.getVisibility() != GONE) {
                captionLeft = padding;
                topY = Math.max(avatarView.getBottom() + spacing, topY);
            }
            topY += captionTextView.getMeasuredHeight();
            captionTextView.layout(captionLeft, topY - captionTextView.getMeasuredHeight(), captionLeft + captionTextView.getMeasuredWidth(), topY);
        }

        // Author
        if (authorImageView.getVisibility() != GONE && authorNameView.getVisibility() != GONE) {
            // layoutRow's return value advances topY past the author row.
            topY += layoutRow(leftX, topY, authorViews);
        }

        // Action buttons
        topY += spacing;
        // Action buttons form the last row, one spacing below the content.
        layoutRow(leftX, topY, actionViews);
    }

    public void setCaretEnabled(boolean caretEnabled) {
        // GONE removes the caret's reserved width and height in onMeasure.
        caretIconWrapper.setVisibility(caretEnabled ? VISIBLE : GONE);
    }

    /**
     * Indicates whether no child other than the caret and the date is visible.
     *
     * @return true only if nothing but the caret and the date is visible
     */
    public final boolean hasOnlyCaretAndDate() {
        // Every child counts, including action buttons and the face pile; with no children the
        // result is true.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View childAt = getChildAt(i);
            if (childAt != caretIconWrapper && childAt != dateTextView && childAt.getVisibility() != GONE) {
                return false;
            }
        }
        return true;
    }

}
