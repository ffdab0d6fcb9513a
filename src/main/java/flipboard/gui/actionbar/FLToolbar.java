/*
 * Toolbar subclass that builds its own children from styled flags and routes menu clicks through
 * one dispatcher. Construction wraps the context in a theme overlay chosen from the inverted and
 * tinted attributes, and Barber copies the XML attributes into fields. initialize then adds the
 * follow button, loading indicator and title view named by featureFlags, and sets up navigation
 * and the divider. itemClickListener asks the collected listeners newest first, and setupItemMenu
 * fills the menu for a feed item. The inverted and tinted flags steer icon and text colors, and
 * dispatchDraw paints the optional bottom divider.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.SocialFormatter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

/**
 * A Toolbar normalized for Flipboard use.
 */
public class FLToolbar extends Toolbar {

    // region styled properties

    protected CharSequence title;
    /**
     * Left and right inset of the divider in pixels. It comes from attributes or the default
     * dimension, or is 0 when the toolbar is built without attributes.
     */
    protected int dividerMargin;

    protected boolean inverted;
    protected boolean tinted;
    protected boolean navigationIconEnabled;
    protected boolean logoEnabled;
    protected boolean dividerEnabled;
    /**
     * -1 means no color was styled; initialize then replaces it with the light or dark default
     * according to inverted.
     */
    protected int dividerColor = -1;
    /**
     * Bit set of FeatureFlags. It stays 0 with the one-argument constructor, so that toolbar gets
     * no follow button, loading indicator or title view.
     */
    protected int featureFlags = 0;

    // endregion

    // region views

    FlipboardActivity activity;
    private FollowButton followButton;
    private FLTextView titleView;
    private View customTitleView;
    private FLBusyView loadingIndicator;
    /**
     * Set by ButterKnife.bind in initialize from the toc_loading_indicator dimension, and used as
     * both width and height of the loading indicator.
     */
    protected int loadingIndicatorSize;

    // endregion

    // region members

    FeedItem.CommentaryChangedObserver commentaryObserver;
    /**
     * Newest first, because addMenuItemClickListener inserts at index 0.
     */
    final List<OnMenuItemClickListener> menuItemClickListeners = new ArrayList<>();
    /**
     * The only listener handed to the Toolbar. It asks each collected listener in list order and
     * stops at the first that returns true. After adding A then B the list is [B, A]; if B returns
     * false and A true, the loop ends at A and returns true. With no listeners it returns false.
     */
    private final OnMenuItemClickListener itemClickListener = new OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            for (OnMenuItemClickListener menuItemClickListener : menuItemClickListeners) {
                handled = menuItemClickListener.onMenuItemClick(item);
                if (handled) {
                    break;
                }
            }
            return handled;
        }
    };
    private final Paint dividerPaint = new Paint();
    /**
     * Guards addOptionsItemListener so the activity forwarder is added at most once.
     */
    private boolean optionsListenerAdded = false;

    // endregion

    // region static

    private static final Toolbar.LayoutParams CUSTOM_TITLE_PARAMS = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    // endregion

    // region constructors

    public FLToolbar(Context context) {
        // This path skips the theme wrap and Barber styling, so every styled field keeps its
        // declared default.
        super(context);
        initialize(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        // wrapWithStyleTheme is static because it runs before super. Field initializers run after
        // super returns, so styling comes next, after them, and they cannot overwrite the styled
        // values.
        super(wrapWithStyleTheme(context, attrs, 0), attrs);
        applyStyledAttributes(attrs);
        initialize(context);
    }

    public FLToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapWithStyleTheme(context, attrs, defStyleAttr), attrs, defStyleAttr);
        applyStyledAttributes(attrs);
        initialize(context);
    }

    // endregion

    // region initialization

    private void applyStyledAttributes(AttributeSet attrs) {
        // Fills the styled fields from attrs. initialize reads those fields, so this must run
        // first.
        Barber.style(this, attrs, R.styleable.FLToolbar);
    }

    private void initialize(Context context) {
        // In the layout editor activity stays null. Elsewhere a host activity that is not a
        // FlipboardActivity makes the cast fail.
        if (!isInEditMode()) {
            activity = (FlipboardActivity) AndroidUtil.findActivity(context);
        }
        // Binding sets loadingIndicatorSize, so it must come before the loading indicator is built
        // below.
        ButterKnife.bind(this);
        // Installs the dispatcher; the overridden setOnMenuItemClickListener lets only this
        // listener through.
        setOnMenuItemClickListener(itemClickListener);
        updateNavigation();
        // Each feature is one bit. For example, featureFlags 5 turns on TITLE and LOADING but not
        // FOLLOW.
        boolean showFollow = (featureFlags & FeatureFlags.FOLLOW) == FeatureFlags.FOLLOW;
        boolean showTitle = (featureFlags & FeatureFlags.TITLE) == FeatureFlags.TITLE;
        boolean showLoading = (featureFlags & FeatureFlags.LOADING) == FeatureFlags.LOADING;

        LayoutParams params;
        int contentInset = getContentInsetStart();
        // Skipped on first launch. On phones the button sits at the end, otherwise at the start,
        // vertically centered.
        if (showFollow && !FlipboardManager.instance.isFirstLaunch()) {
            followButton = new FollowButton(activity);
            followButton.setInverted(inverted);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (FlipboardApplication.instance.isPhoneMode() ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
            addView(followButton, params);
        }
        if (showLoading) {
            loadingIndicator = new FLBusyView(activity);
            loadingIndicator.setVisibility(GONE);
            loadingIndicator.setId(R.id.toc_loading_indicator);
            params = new LayoutParams(loadingIndicatorSize, loadingIndicatorSize, Gravity.START | Gravity.CENTER_VERTICAL);
            // The start content inset is reused as top and bottom margin, keeping the square
            // indicator clear of the bar edges.
            params.setMargins(0, contentInset, 0, contentInset);
            addView(loadingIndicator, params);
        }
        if (showTitle) {
            titleView = new FLTextView(getContext());
            titleView.setTextColor(getResources().getColor(inverted ? R.color.white_opaque : R.color.black_opaque));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_header));
            titleView.setMaxLines(2);
            if (!isInEditMode()) {
                titleView.setTypeface(FlipboardManager.instance.mediumTypeface);
            }
            AutofitHelper.create(titleView).setMinTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_header_min));
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(titleView, params);
            // Applies the styled title now that titleView exists; setTitle drops text while
            // titleView is null.
            setTitle(title);
        }
        if (followButton != null) {
            followButton.setInverted(inverted);
        }
        if (titleView != null) {
            titleView.setTextColor(getResources().getColor(inverted ? R.color.white_opaque : R.color.black_opaque));
        }
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor();
        }
        // With the divider off, the paint stays uncolored until setDividerEnabled updates it.
        if (dividerEnabled) {
            updateDividerPaint();
        }
    }

    // endregion

    // region overrides and overloads

    @Override
    public final void setTitleTextAppearance(Context context, int resId) {
        // Intentionally ignored
    }

    @Override
    public final void setSubtitleTextAppearance(Context context, int resId) {
        // Intentionally ignored
    }

    @Override
    public final void inflateMenu(int resId) {
        // Tints the new menu's icons at once so they match inverted and tinted.
        super.inflateMenu(resId);
        tintMenuIcons();
    }

    @Override
    public CharSequence getTitle() {
        // Returns null when there is no title view, even if a custom title or logo view is shown.
        return titleView != null ? titleView.getText() : null;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Without a title view the text is dropped, not stored.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // endregion

    // region getters and setters

    public final void setFollowSection(Section section, String from) {
        // Does nothing when the follow feature is off or the button was skipped on first launch.
        if (hasFollowButton()) {
            followButton.setSection(section);
            followButton.setFrom(from);
        }
    }

    public void setFollowButtonVisibility(int visibility) {
        if (hasFollowButton()) {
            getFollowButton().setVisibility(visibility);
        }
    }

    public FLBusyView getLoadingIndicator() {
        // Unlike the follow setters, this throws when the indicator is absent, including after
        // addSectionButton removed it.
        if (!hasLoadingIndicator()) {
            throw new RuntimeException("No FLBusyView in this FLToolbar");
        }
        return loadingIndicator;
    }

    public final boolean isNavigationEnabled() {
        return navigationIconEnabled;
    }

    /**
     * Rebuilds the back icon and logo from the new flags.
     */
    public final void setNavigationOptions(boolean navigationIcon, boolean logo) {
        navigationIconEnabled = navigationIcon;
        logoEnabled = logo;
        updateNavigation();
    }

    public FollowButton getFollowButton() {
        if (!hasFollowButton()) {
            throw new RuntimeException("No FollowButton in this FLToolbar");
        }
        return followButton;
    }

    public final void removeMenuItem(int menuItemId) {
        getMenu().removeItem(menuItemId);
    }

    public final void setMenuItemVisible(int menuItemId, boolean isVisible) {
        final MenuItem item = getMenu().findItem(menuItemId);
        // Unknown ids are ignored.
        if (item != null) {
            item.setVisible(isVisible);
        }
    }

    public final void setMenuItemTitle(int menuItemId, String title) {
        final MenuItem item = getMenu().findItem(menuItemId);
        if (item != null) {
            item.setTitle(title);
        }
    }

    public final boolean isInverted() {
        return inverted;
    }
    // endregion

    // region private methods

    private void updateNavigation() {
        // The back icon is white when inverted and black otherwise. On Lollipop and newer
        // ColorFilterUtil tints it; before that the drawable is mutated first, so the filter does
        // not change other drawables from the same resource.
        if (navigationIconEnabled) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_navbar_back);
            int tintColor = inverted ? Color.WHITE : Color.BLACK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNavigationIcon(ColorFilterUtil.tintDrawable(drawable, tintColor));
            } else {
                drawable.mutate().setColorFilter(ColorFilterUtil.createColorFilter(tintColor));
                setNavigationIcon(drawable);
            }
            setNavigationContentDescription(R.string.navigate_back_description);
            // Calls activity.goBack, so the toolbar needs a host activity; addSectionButton later
            // replaces this listener.
            setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack();
                }
            });
        } else {
            setNavigationIcon(null);
        }

        if (logoEnabled) {
            View logo = LayoutInflater.from(getContext()).inflate(R.layout.title_bar_logo, this, false);
            FLTextView logoText = (FLTextView) logo.findViewById(R.id.title_bar_logo_text);
            String labelString = getResources().getString(R.string.brand_name);
            CharSequence label;
            // The brand word is found case-insensitively and set in the bold typeface. A label
            // whose lowercase form has the word at index 4 gets a span from 4 to 13. Without the
            // word the label stays plain.
            int invariantBrandIndex = labelString.toLowerCase().indexOf("flipboard");
            if (invariantBrandIndex >= 0) {
                Spannable span = new SpannableString(labelString);
                span.setSpan(new FLTextUtil.FLTypefaceSpan(FlipboardManager.instance.boldTypeface), invariantBrandIndex, invariantBrandIndex + ((String) "flipboard").length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                label = span;
            } else {
                label = labelString;
            }
            logoText.setText(label);
            logoText.setMaxLines(1);
            logo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the logo returns to the root screen.
                    activity.navigateToRootScreen("single_item_back");
                }
            });
            // The logo replaces any earlier custom title view.
            replaceCustomTitle(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            final Menu menu = getMenu();
            final int size = menu.size();
            // Every item present now moves to the overflow. Items added later are not affected.
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            // Only the Toolbar logo is cleared; a logo view already added as custom title stays in
            // place.
            setLogo(null);
        }
    }

    private boolean hasFollowButton() {
        return followButton != null;
    }

    private boolean hasLoadingIndicator() {
        return loadingIndicator != null;
    }

    private int getDefaultDividerColor() {
        // Light default on the inverted bar, dark otherwise.
        return getResources().getColor(inverted ? R.color.light_clear : R.color.dark_clear);
    }

    private static Context wrapWithStyleTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        // Indices 0 and 1 are inverted and tinted, the same order the barbershop reads.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0);
        boolean inverted = a.getBoolean(0, false);
        boolean tinted = a.getBoolean(1, false);
        a.recycle();
        int styleToUse;
        // tinted wins over inverted. Only when not tinted does inverted choose between the
        // inverted and plain overlays.
        if (tinted) {
            styleToUse = R.style.ThemeOverlay_FLToolbar_Tinted;
        } else {
            styleToUse = inverted ? R.style.ThemeOverlay_FLToolbar_Inverted : R.style.ThemeOverlay_FLToolbar;
        }
        return new ContextThemeWrapper(context, styleToUse);
    }
    // endregion

    // region public methods

    public final void addSectionButton(final Section section, final String from, String title) {
        // Dark button layout on the inverted bar, light otherwise.
        int buttonLayoutResId = inverted ? R.layout.activity_section_button_dark : R.layout.activity_section_button_light;
        final Button bylineButton = (Button) activity.getLayoutInflater().inflate(buttonLayoutResId, this, false);
        AutofitHelper autofit = AutofitHelper.create(bylineButton);
        // Each setter refits the text only when its value differs.
        autofit.setMaxLines(1);
        // The text fits one line, shrinking from 14 dip down to no less than 11 dip.
        autofit.setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        autofit.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        // A null title falls back to the section's display title.
        if (title == null) {
            title = section.getDisplayTitle();
        }
        bylineButton.setText(title);
        bylineButton.setPadding(bylineButton.getPaddingLeft(), 0, bylineButton.getPaddingRight(), 0);
        // Index 0 places the button before the other children. Zeroed top and bottom padding let
        // it fit the bar height.
        addView(bylineButton, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        // Opens the section screen with a slide-from-left transition and finishes the current
        // activity, so the section replaces it instead of stacking above it.
        OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtil.createSectionIntent(activity,
                            section.sectionData.remoteid, from);
                    intent.putExtra("launched_by_flipboard_activity", false);
                    intent.putExtra("launched_by_sstream", true);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    activity.finish();
                }
            };
            bylineButton.setOnClickListener(listener);
            // The back icon gets the same listener, replacing goBack.
            setNavigationOnClickListener(listener);
            // The indicator is removed and cleared, so getLoadingIndicator throws afterwards.
            if (hasLoadingIndicator()) {
                removeView(loadingIndicator);
                loadingIndicator = null;
            }
    }

    @Override
    public CharSequence getSubtitle() {
        // Subtitles are not supported: the getter always returns null and the setters ignore their
        // input.
        return null;
    }

    @Override
    public void setSubtitle(int subtitleId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {

    }
    // endregion

    // region divider

    @Override
    public void setSubtitleTextColor(int color) {
    }

    /**
     * Always recolors and invalidates, so turning the divider off also redraws without it.
     */
    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        updateDividerPaint();
    }

    private void updateDividerPaint() {
        dividerPaint.setColor(dividerColor);
        invalidate();
    }
    // endregion

    // region drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (dividerEnabled) {
            // Drawn after the children, so the line lies over them. It is one pixel tall, just
            // above the bottom padding, and shifted by the scroll offsets to stay at the visible
            // bottom. Height 56, no padding, no scroll, width 400 and margin 16 give a rectangle
            // from (16, 55) to (384, 56).
            float dividerY = getScrollY() + getHeight() - getPaddingBottom() - 1;
            canvas.drawRect(getScrollX() + dividerMargin, dividerY, getWidth() + getScrollX() - dividerMargin, dividerY + 1, dividerPaint);
        }
    }

    /**
     * Empty static method; calling it has no effect.
     */
    public static void doNothing() {

    }

    public final void setupItemMenu(Section section, final FeedItem item, boolean isDetail, FeedItem shareItem, String from) {
        ConfigService menuService;
        // Items with social context, or for which isGoogleReaderItem is true, use their own
        // service's config; all others use the "flipboard" config.
        if (item.hasSocialContext() || item.isGoogleReaderItem()) {
            menuService = FlipboardManager.instance.getConfigService(item.service);
        } else {
            menuService = FlipboardManager.instance.getConfigService("flipboard");
        }
        final ConfigService finalMenuService = menuService;
        // Keeps the like icon in step with the item's liked state when its commentary changes. The
        // attach listener reads this field at attach and detach time, so after repeated calls the
        // newest observer is the one added and removed.
        commentaryObserver = new FeedItem.CommentaryChangedObserver() {
            @Override
            public void onCommentaryChanged(FeedItem changedItem, int commentaryCount) {
                MenuItem menuItem = getMenu().findItem(R.id.action_like);
                if (menuItem != null && changedItem instanceof FeedItem) {
                    boolean isLiked = changedItem.isLiked();
                    menuItem.setIcon(getLikeIcon(finalMenuService, isLiked));
                }
            }
        };
        // The observer sits on the primary item only while the view is attached. Each call adds
        // another attach listener.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                item.getPrimaryItem().addObserver(commentaryObserver);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                item.getPrimaryItem().removeObserver(commentaryObserver);
            }
        });
        boolean loggedOut = User.isLoggedOut();
        Menu menu = getMenu();
        // Inflated into the existing menu, so items already there stay; the steps below remove or
        // adjust the new items by login state and config.
        activity.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        MenuItem flipItem = menu.findItem(R.id.action_flip);
        // Flip always shows on the bar on tablets, and on phones only when there is room.
        if (getResources().getBoolean(R.bool.tablet)) {
            flipItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            flipItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Needs a logged-in user and a service that allows sharing this item; otherwise the item
        // is removed.
        if (!loggedOut && shareItem.canShare(menuService)) {
            menu.findItem(R.id.action_share_to_social_network).setTitle(JavaUtil.capitalize(menuService.singularShareItemString())).setIcon(FlipboardUtil.getShareIconRes(menuService));
        } else {
            menu.removeItem(R.id.action_share_to_social_network);
        }
        if (!shareItem.canShareLink) {
            menu.removeItem(R.id.action_share_to_messenger);
        } else if (FacebookMessengerProxy.launchedFromMessenger) {
            MenuItem messengerItem = menu.findItem(R.id.action_share_to_messenger);
            if (messengerItem != null) {
                messengerItem.setIcon(R.drawable.ic_action_gallery);
            }
        }
        if (!loggedOut && item.canLike(menuService)) {
            boolean isLiked = item.isLiked();
            // setChecked records the liked state, so tintMenuIcons leaves a liked icon's red tint
            // alone.
            menu.findItem(R.id.action_like).setTitle(JavaUtil.capitalize(SocialFormatter.getLikeTitle(activity, menuService))).setIcon(getLikeIcon(menuService, isLiked))
                    .setChecked(isLiked);
        } else {
            menu.removeItem(R.id.action_like);
        }
        // Commenting is offered only in the detail view and only when the item accepts replies.
        if (item.canReply && isDetail) {
            menu.findItem(R.id.action_comment).setIcon(FlipboardUtil.getServiceIconRes(menuService));
        } else {
            menu.removeItem(R.id.action_comment);
        }
        if (shareItem.canShareLink) {
            // Copy link needs a shareable link and is removed in magazine-only mode.
            if (!FlipboardManager.isMagazineOnly()) {
                menu.findItem(R.id.action_copy_link).setTitle(JavaUtil.capitalize(getResources().getString(R.string.copy_link)));
            } else {
                menu.removeItem(R.id.action_copy_link);
            }
        } else {
            menu.removeItem(R.id.action_copy_link);
        }
        if (!shareItem.canSaveImage()) {
            menu.removeItem(R.id.action_save_image);
        }
        // Added at the front, so it is asked before earlier listeners. Tinting comes last so it
        // covers the icons set above.
        addMenuItemClickListener(new FLToolbarItemActionClickListener(this, section, shareItem, from, item));
        tintMenuIcons();
    }

    public final void tintMenuIcons() {
        final Menu menu = getMenu();
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            // Leave this item and a checked like item untinted
            if (item.getItemId() != 2131887210 &&
                    !(item.getItemId() ==R.id.action_like && item.isChecked())) {
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // Color priority: tinted uses white_10, otherwise inverted uses white, else
                    // black.
                    item.setIcon(ColorFilterUtil.tintDrawable(icon, tinted ? getResources().getColor(R.color.white_10) : inverted ? Color.WHITE : Color.BLACK));
                }
            }
        }
    }

    final Drawable getLikeIcon(ConfigService menuService, boolean isLiked) {
        // Liked icons are red in every mode; otherwise the same tinted, inverted, default order as
        // tintMenuIcons applies.
        final int tintColor = isLiked ? getResources().getColor(R.color.red) : tinted ? getResources().getColor(R.color.white_10) : inverted ? Color.WHITE : Color.BLACK;
        final int res = FlipboardUtil.getLikeIconRes(menuService, isLiked);
        // mutate keeps the tint from changing other drawables loaded from the same resource.
        final Drawable likeIcon = ResourcesCompat.getDrawable(getResources(), res, null).mutate();

        ColorFilterUtil.tintDrawable(likeIcon, tintColor);
        return likeIcon;
    }

    public final void addMenuItemClickListener(OnMenuItemClickListener listener) {
        // Inserting at index 0 makes the newest listener the first to handle a click.
        menuItemClickListeners.add(0, listener);
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Collect the listeners instead!
        if (listener == itemClickListener) {
            // Listeners passed by callers are dropped silently; only the dispatcher reaches the
            // Toolbar.
            super.setOnMenuItemClickListener(listener);
        }
    }

    public final void addOptionsItemListener() {
        // The flag makes repeat calls do nothing. The forwarder passes each click to the
        // activity's onOptionsItemSelected and uses its result as handled.
        if (!optionsListenerAdded) {
            optionsListenerAdded = true;
            addMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    return activity.onOptionsItemSelected(item);
                }
            });
        }
    }

    private void replaceCustomTitle(View customTitle, ViewGroup.LayoutParams customTitleParams) {
        // At most one custom title is kept: the previous one is removed before the new one is
        // added.
        if (customTitleView != null) {
            removeView(customTitleView);
        }
        customTitleView = null;
        customTitleView = customTitle;
        addView(customTitle, customTitleParams);
    }

    public void setCustomTitleView(int resId) {
        replaceCustomTitle(LayoutInflater.from(getContext()).inflate(resId, this, false), CUSTOM_TITLE_PARAMS);
    }
    // endregion

    // region everything else

    public View getTitleView() {
        // Prefers the text title, then the custom title or logo, else null.
        return titleView != null ? titleView : customTitleView != null ? customTitleView : null;
    }

    /**
     * Bit values combined in featureFlags. UNSET is -1, which has all bits set, so every feature
     * test passes for it.
     */
    static final class FeatureFlags {
        public static final int UNSET = -1;
        public static final int TITLE = 1;
        public static final int FOLLOW = 1 << 1;
        public static final int LOADING = 1 << 2;
    }

    // endregion

}
