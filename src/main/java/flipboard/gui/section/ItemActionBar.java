/*
 * A row of item actions and social activity shown with a feed item. It holds like, share, flip and
 * overflow buttons, a comment count or face pile, and a line of like and share counts.
 * Construction inflates the layout and binds the child views. bind then decides which views are
 * visible from the item's service, its reply and like rights, the simple curation setting and
 * experiment flags, and fills in the counts. While the bar is attached and holds a social item, it
 * observes the item's primary item and redraws its text, face pile and button states whenever the
 * commentary changes. onMeasure and onLayout stack the action container at the top and the
 * activity text at the bottom, and line up the face pile or comment icon followed by one text from
 * the left edge.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.abtest.ExperimentFlags;
import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.model.Author;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Format;
import flipboard.util.FlipboardUtil;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every bar in the process shares the static flags. bind and updateCommentary read them on each
 * call, so a change reaches a bar only when it is next bound or refreshed.
 */
public class ItemActionBar extends FLViewGroup implements FeedItem.CommentaryChangedObserver {
    public static boolean facepileEnabled = true;
    public static boolean countsEnabled = true;
    /** The open and share actions of item test 230 (Experiments). */
    public static boolean showOpenAction = true;
    public static boolean showShareAction = true;

    /**
     * ItemActionBar$$ViewBinder fills these view fields during ButterKnife.bind and its unbinder
     * clears them, so they stay package-private.
     */
    ImageView commentIconView;
    FLChameleonImageView flipButton;
    FLChameleonImageView shareButton;
    FLChameleonImageView likeButton;
    FLChameleonImageView moreButton;
    FLStaticTextView commentTextView;
    LinearLayout actionItemsContainer;
    OverlappingFacePileView overlappingFacePileView;
    FLTextView socialTextView;
    FLTextView activityTextView;

    /**
     * bind sets item and section, and every click path reads them. They stay null until the first
     * bind.
     */
    FeedItem item;
    Section section;
    /**
     * Read once, at construction, and set from settings only when FlipboardApplication.enabled is
     * false.
     */
    boolean simpleCuration;

    /**
     * A reused list handed to the face pile view. updateCommentary clears and refills it with at
     * most three commentary authors, or with one placeholder.
     */
    private List<Author> facePileAuthors;
    /**
     * Set by bind. Until then updateButtonStates does nothing.
     */
    private ConfigService configService;
    /**
     * Whether the bound item's primary item is observed for commentary changes. It drives
     * subscribing and unsubscribing on attach, detach and rebind.
     */
    private boolean hasSocialItem;
    private boolean inverted;

    public ItemActionBar(Context context) {
        super(context);
        initialize();
    }

    public ItemActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ItemActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        simpleCuration = false;
        // The saved simple curation preference applies only when FlipboardApplication.enabled is
        // false; otherwise the mode stays off.
        if (!FlipboardApplication.enabled) {
            simpleCuration = FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_simple_curation", false);
        }
        // Left padding and equal top and bottom spacing come from dimensions, and right padding is
        // zero.
        int spacing = getResources().getDimensionPixelSize(2131689558);
        setPadding(getResources().getDimensionPixelSize(2131689556), spacing, 0, spacing);
        LayoutInflater.from(getContext()).inflate(2130903284, this);
        // Binding must follow the inflate so the required views exist. It must also come before
        // any use of the view fields, such as shareButton just below.
        ButterKnife.bind(this);
        setBackgroundResource(2130838008);
        // A tap on the bar itself opens comments through shareItem, with "layout_item" as the
        // origin.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem("layout_item");
            }
        });
        // When FacebookMessengerProxy.launchedFromMessenger is set, the share button gets a
        // different icon.
        if (FacebookMessengerProxy.launchedFromMessenger) {
            this.shareButton.setImageResource(2130837589);
        }
        // The capacity of 3 matches the cap on face pile authors in updateCommentary.
        this.facePileAuthors = new ArrayList(3);
    }

    /**
     * Opens the comments screen for the item, but only when the item allows replies. An item from
     * a social service other than flipboard returns without action, while a null service counts as
     * flipboard. nav_from is passed on as the navigation origin.
     */
    final void shareItem(String nav_from) {
        if (this.item.canReply) {
            String service = this.item.socialServiceName();
            if (service != null && !"flipboard".equals(service)) {
                return;
            }
            SocialHelper.openComments(this.item, this.section, (FlipboardActivity) getContext(), nav_from);
        }
    }

    /**
     * Only slot 0 maps to a view. A gone flip button falls through to null, as does any other
     * slot.
     */
    public final View getFlipButtonIfVisible(int slot) {
        switch (slot) {
            case 0:
                if (this.flipButton.getVisibility() != GONE) {
                    return this.flipButton;
                }
            default:
                return null;
        }
    }

    /**
     * The right-hand views are measured first, so the texts on the left can be given whatever
     * width remains.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measureChildView(this.activityTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(this.actionItemsContainer, widthMeasureSpec, heightMeasureSpec);
        // The comment text and icon each get the full width minus the container's width with
        // margins, because they share the row with it.
        int remainingWidth = getWidthWithMargins(this.actionItemsContainer);
        measureChildWithMargins(this.commentTextView, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0);
        measureChildWithMargins(this.commentIconView, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0);
        measureChildView(this.overlappingFacePileView, widthMeasureSpec, heightMeasureSpec);
        // The social text loses the face pile's width plus the width of whichever right-hand view
        // shows: the activity text if it is visible, otherwise the container.
        remainingWidth = getWidthWithMargins(this.overlappingFacePileView);
        if (this.activityTextView.getVisibility() == VISIBLE) {
            remainingWidth += getWidthWithMargins(this.activityTextView);
        } else {
            remainingWidth += getWidthWithMargins(this.actionItemsContainer);
        }
        measureChildWithMargins(this.socialTextView, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0);
        // Height is the tallest of the left-side views and of the container stacked over the
        // activity text, plus vertical padding. Example: texts of 40, a face pile of 32, a
        // container of 36 and activity text of 20 give max(40, 32, 36 + 20) = 56, and the padding
        // is added to that.
        setMeasuredDimension(w, (((Math.max(Math.max(Math.max(Math.max(getHeightWithMargins(this.commentTextView), getHeightWithMargins(this.commentIconView)), getHeightWithMargins(this.overlappingFacePileView)), getHeightWithMargins(this.socialTextView)), getHeightWithMargins(this.actionItemsContainer) + getHeightWithMargins(this.activityTextView)) + getPaddingBottom()) + getPaddingTop())));
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int width = r - l;
        // havePadding is the right edge inside padding, and paddingBottom is the bottom edge
        // inside padding. Both bound the children placed below.
        int havePadding = width - getPaddingRight();
        int maxHeight = b - t;
        int paddingBottom = maxHeight - getPaddingBottom();
        // The activity text is placed against the bottom edge and the action container against the
        // top, both within the padded horizontal span.
        layoutChildFromBottom(this.activityTextView, paddingBottom, paddingLeft, havePadding, 5);
        layoutChildFromTop(this.actionItemsContainer, getPaddingTop(), paddingLeft, havePadding, 5);
        int activityTop;
        int activityBottom;
        // The vertical band for the left-side views comes from the activity text when it is
        // visible, otherwise from the container.
        if (this.activityTextView.getVisibility() == VISIBLE) {
            activityTop = this.activityTextView.getTop();
            activityBottom = this.activityTextView.getBottom();
        } else {
            activityTop = this.actionItemsContainer.getTop();
            activityBottom = this.actionItemsContainer.getBottom();
        }
        // With nothing laid out at the right, the social row uses the full height
        if (activityTop == activityBottom) {
            activityTop = getPaddingTop();
        } else {
            // Otherwise the left-side views keep that band's top and end at its bottom.
            paddingBottom = activityBottom;
        }
        if (this.overlappingFacePileView.getVisibility() == VISIBLE) {
            // The return of layoutChildFromLeft is added to the left edge, so the text that
            // follows starts after the face pile or the comment icon.
            paddingLeft = layoutChildFromLeft(this.overlappingFacePileView, paddingLeft, activityTop, paddingBottom, 16) + paddingLeft;
        } else {
            paddingLeft = layoutChildFromLeft(this.commentIconView, paddingLeft, activityTop, paddingBottom, 16) + paddingLeft;
        }
        // bind shows at most one of the social text and the comment text, so only one of them is
        // placed here.
        if (this.socialTextView.getVisibility() == VISIBLE) {
            layoutChildFromLeft(this.socialTextView, paddingLeft, activityTop, paddingBottom, 16);
        } else {
            layoutChildFromLeft(this.commentTextView, paddingLeft, activityTop, paddingBottom, 16);
        }
    }

    /**
     * Does nothing when the scheme is unchanged. Otherwise it recolors the buttons, the texts and
     * the comment icon together.
     */
    public void setInverted(boolean inverted) {
        if (inverted != this.inverted) {
            this.inverted = inverted;
            updateButtonStates();
            int color = getResources().getColor(inverted ? 2131820878 : 2131820659);
            this.activityTextView.setTextColor(color);
            updateCommentStyle();
            this.socialTextView.setTextColor(color);
            this.moreButton.setDefaultColor(color);
        }
    }

    /**
     * Recolors the comment text and rebuilds the comment icon from its resource, tinted for the
     * current scheme.
     */
    private void updateCommentStyle() {
        int commentColor = this.getResources().getColor(this.inverted ? 2131820874 : 2131820659);
        int textColor = this.getResources().getColor(this.inverted ? 2131820878 : 2131820659);
        this.commentTextView.setTextColor(textColor);

        Drawable iconDrawable;
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        iconDrawable = ResourcesCompat.getDrawable(this.getResources(), 2130837587, null).mutate();
        iconDrawable = ColorFilterUtil.tintDrawable(iconDrawable, commentColor);
        this.commentIconView.setImageDrawable(iconDrawable);
    }

    /**
     * Rebinds the bar to an item: recomputes visibility, moves the commentary observer, refreshes
     * the button states and fills in the social text. It can be called again whenever the bar is
     * reused.
     */
    public final void bind(final Section section, final FeedItem item) {
        // A null social service counts as flipboard, both for the config lookup and for the
        // visibility rules below.
        String service = item.socialServiceName();
        if (service == null) {
            service = "flipboard";
        }
        this.configService = FlipboardManager.sharedInstance.getConfigService(service);

        this.flipButton.setTag(item);

        boolean isFlipboard = service.equals("flipboard");

        boolean likeVisibility = isFlipboard && item.canLike;
        this.likeButton.setVisibility(likeVisibility ? VISIBLE : GONE);

        // In compact layout the comment summary moves to socialTextView, so commentTextView and
        // socialTextView are never visible together.
        boolean commentVisibility = isFlipboard && item.canReply && !isCompactLayout();
        this.commentTextView.setVisibility(commentVisibility ? VISIBLE : GONE);

        // The comment icon stands in for the face pile when face piles are off. The face pile
        // itself shows for any item that allows replies, whatever its service.
        boolean isIconOnly = isFlipboard && item.canReply && !facepileEnabled;
        this.commentIconView.setVisibility(isIconOnly ? VISIBLE : GONE);

        boolean showFacepile = item.canReply && facepileEnabled;
        this.overlappingFacePileView.setVisibility(showFacepile ? VISIBLE : GONE);

        this.socialTextView.setVisibility((isFlipboard && item.canReply && this.isCompactLayout()) ? VISIBLE : GONE);

        // Share and flip each need the item's permission, no simple curation, and either no
        // overflow menu or the flag that keeps that button in the bar. The more button shows
        // exactly when the overflow menu is on.
        boolean isShareVisible = item.canShareUrl() &&
                !simpleCuration &&
                (!ExperimentFlags.overflowMenuEnabled || ExperimentFlags.showShareInActionBar);
        boolean isFlipVisible = item.canShareLink &&
                !simpleCuration &&
                (!ExperimentFlags.overflowMenuEnabled || ExperimentFlags.showFlipInActionBar);

        this.shareButton.setVisibility(isShareVisible ? VISIBLE : GONE);
        this.flipButton.setVisibility(isFlipVisible ? VISIBLE : GONE);
        this.moreButton.setVisibility(ExperimentFlags.overflowMenuEnabled ? VISIBLE : GONE);

        if (ExperimentFlags.darkOverflowIcon) {
            this.moreButton.setImageResource(2130837864);
        }

        // In simple curation the activity text is hidden, and a long press on the like button
        // flips the item.
        if (simpleCuration) {
            this.activityTextView.setVisibility(View.GONE);
            this.likeButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SocialHelper.flipItem((FlipboardActivity) ItemActionBar.this.getContext(),
                            (View) ItemActionBar.this.getParent(), section, item, "layout");
                    return true;
                }
            });
        }

        // The old item's observer is removed only while the bar is attached, because
        // onDetachedFromWindow has already removed it otherwise. This has to happen before item is
        // replaced.
        if (this.hasSocialItem && getWindowToken() != null) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        this.item = item;
        this.section = section;
        // updateButtonStates reads this.item, so it must follow the assignment. updateCommentary
        // reads this.section in the same way.
        updateButtonStates();
        updateCommentStyle();

        String itemService = item.getPrimaryItem().service;
        // An item counts as social when its primary item has a social id or its service is
        // flipboard. Only such items are observed and get commentary text.
        boolean socialServiceItem = (item.getPrimaryItem().getSocialId() != null) || (itemService != null && itemService.equals("flipboard"));
        this.hasSocialItem = socialServiceItem;
        // While the bar is detached, onAttachedToWindow subscribes instead, so the observer is
        // added once either way.
        if (this.hasSocialItem && getWindowToken() != null) {
            this.item.getPrimaryItem().addObserver(this);
        }
        if (this.hasSocialItem) {
            updateCommentary(item.getPrimaryItem());
        }
    }

    private boolean isCompactLayout() {
        return facepileEnabled || simpleCuration;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resubscribes and refreshes, because commentary changes made while detached were not
        // observed.
        if (this.hasSocialItem) {
            this.item.getPrimaryItem().addObserver(this);
            this.updateCommentary(this.item.getPrimaryItem());
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.hasSocialItem) {
            this.item.getPrimaryItem().removeObserver(this);
        }
    }

    public void onCommentaryChanged(FeedItem item, int timezoneChanged) {
        this.updateCommentary(item);
        this.updateButtonStates();
    }

    /**
     * Builds the summary text and the face pile from item.commentary. When commentary exists the
     * text is never left empty, because a fallback string is shown if no count formats.
     */
    private void updateCommentary(FeedItem item) {
        String configure = null;
        boolean emptyFacePile = true;
        CommentaryResult.Item commentaryResult = item.commentary;
        // The author list is rebuilt from scratch on each call.
        this.facePileAuthors.clear();
        if (commentaryResult != null) {
            List<String> stringList = new ArrayList(3);
            // && binds tighter than ||, so counts are on in simple curation, or in topic sections
            // while the static flag is set. This local hides the static field, which is why the
            // class name qualifies it.
            boolean countsEnabled = this.simpleCuration || this.section.isTopic() && ItemActionBar.countsEnabled;
            String likesString = ItemDisplayUtil.formatCount(this.getResources(), commentaryResult.getCountForType("likes", countsEnabled), 2131427848, 2131427847);
            String commentsString = ItemDisplayUtil.formatCount(this.getResources(), commentaryResult.getCountForType("comments", countsEnabled), 2131427507, 2131427508);
            String shareString = ItemDisplayUtil.formatCount(this.getResources(), commentaryResult.getCountForType("shares", countsEnabled), 2131427961, 2131427962);
            String activityString;
            if (this.simpleCuration) {
                // Simple curation folds likes and shares into one count and joins it with the
                // comment count into a single line. A null formatted count is simply left out of
                // the list.
                String activityCountString = ItemDisplayUtil.formatCount(this.getResources(), commentaryResult.getCountForType("likes", countsEnabled) + commentaryResult.getCountForType("shares", countsEnabled), 2131428408, 2131428410);
                if (activityCountString != null) {
                    stringList.add(activityCountString);
                }
                if (commentsString != null) {
                    stringList.add(commentsString);
                }
                if (!stringList.isEmpty()) {
                    configure = Format.formatList(this.getResources().getString(2131428276), stringList);
                }
            } else {
                if (likesString != null) {
                    stringList.add(likesString);
                }
                if (shareString != null) {
                    stringList.add(shareString);
                }
                if (stringList.isEmpty()) {
                    activityString = null;
                } else {
                    activityString = Format.formatList(this.getResources().getString(2131428276), stringList);
                }
                // The like and share line goes to activityTextView, which is hidden when there is
                // nothing to show or when the overflow menu is on. The comment count alone becomes
                // the main text.
                if (activityString == null || ExperimentFlags.overflowMenuEnabled) {
                    this.activityTextView.setVisibility(View.GONE);
                } else {
                    this.activityTextView.setVisibility(View.VISIBLE);
                    this.activityTextView.setText(activityString);
                }
                configure = commentsString;
            }
            // With no count text the fallback string is shown and emptyFacePile stays true, which
            // later lets the face pile show the user's own account.
            if (configure == null) {
                configure = this.getContext().getString(2131428310);
            } else {
                emptyFacePile = false;
            }
            // The text goes to whichever of the two views bind made visible for this layout.
            if (this.isCompactLayout()) {
                this.socialTextView.setText(configure);
            } else {
                this.commentTextView.setText(configure);
            }
            if (commentaryResult.commentary != null) {
                int i = 0;
                int commentaryCount = commentaryResult.commentary.size();
                int index = 0;
                // Collects up to three commentary entries that qualify for the face pile, stopping
                // once three are found. For example, entries flagged yes, no, yes, yes, yes keep
                // indexes 0, 2 and 3.
                for (index = 0; index < commentaryCount && i < 3; ++index) {
                    Commentary commentary = commentaryResult.commentary.get(index);
                    if (commentary.isFacepile()) {
                        this.facePileAuthors.add(commentary);
                        ++i;
                    }
                }
            }
        } else {
            // Without any commentary, the pile, when shown, gets only a blank author.
            emptyFacePile = false;
        }
        // The fallback applies only where the face pile is used, and it always leaves at least one
        // author in the list.
        if (facepileEnabled || simpleCuration) {
            if (this.facePileAuthors.size() == 0) {
                // Without any activity the pile shows the signed-in Flipboard account, if there is one
                if (emptyFacePile) {
                    Account account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
                    if (account != null) {
                        this.facePileAuthors.add(new Author(account));
                    } else {
                        this.facePileAuthors.add(new Author());
                    }
                } else {
                    this.facePileAuthors.add(new Author());
                }
            }
            this.overlappingFacePileView.setFacePileList(this.facePileAuthors);
        }
    }

    /**
     * Does nothing before the first bind sets configService. Only the like button reflects the
     * item's liked state; the others always pass false.
     */
    private void updateButtonStates() {
        if (this.configService != null) {
            // The experiment flag chooses which helper styles all four buttons, and only one of
            // the two helpers runs.
            if (ExperimentFlags.useAlternateActionIcons) {
                FlipboardUtil.updateShareButton(this.shareButton, this.inverted, false);
                FlipboardUtil.updateShareButton(this.likeButton, this.inverted, this.item.getPrimaryItem().isLiked());
                FlipboardUtil.updateShareButton(this.flipButton, this.inverted, false);
                FlipboardUtil.updateShareButton(this.moreButton, this.inverted, false);
                return;
            }
            FlipboardUtil.updateLikeButton(this.shareButton, this.inverted, false);
            FlipboardUtil.updateLikeButton(this.likeButton, this.inverted, this.item.getPrimaryItem().isLiked());
            FlipboardUtil.updateLikeButton(this.flipButton, this.inverted, false);
            FlipboardUtil.updateLikeButton(this.moreButton, this.inverted, false);
        }
    }

    /**
     * When FacebookMessengerProxy.launchedFromMessenger is set, the item goes to
     * FacebookMessengerProxy.shareFeedItem. Otherwise the share sheet opens with "layout" as the
     * origin.
     */
    public void onShareClicked() {
        FlipboardActivity flipboardActivity = (FlipboardActivity) getContext();
        if (FacebookMessengerProxy.launchedFromMessenger) {
            FacebookMessengerProxy.shareFeedItem(this.section, this.item);
        } else {
            SocialHelper.showShareSheet(flipboardActivity, this.item, this.section, "layout");
        }
    }
}
