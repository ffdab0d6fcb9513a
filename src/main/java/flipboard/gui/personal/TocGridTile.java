/*
 * Shows one section as a square grid tile with a title, an image or text message, and a busy
 * spinner, plus a fading hover overlay listing the section's first titled items. setSection stores
 * the section, registers the tile as its observer and fills the views through updateContent. The
 * section's progress messages then toggle the spinner on the main thread, and detaching
 * unregisters the tile. Hover enter and exit set the hovered state, and onHoverChanged either
 * shows a plain overlay or loads items off the main thread and fills titles only if the tile still
 * hovers the same section.
 */
package flipboard.gui.personal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.OneByOne;
import flipboard.util.Load;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public class TocGridTile extends FrameLayout implements Observer {
    private Runnable showSpinnerTask;
    private Runnable hideSpinnerTask;
    Section section;
    /**
     * Drawable resource shown while the section image loads; it must be set before setSection,
     * because updateContent reads it.
     */
    public int placeholderResId;

    public FLTextView title;
    public FLMediaView image;
    public FLStaticTextView message;
    public View gradient;
    public FLBusyView spinner;

    /**
     * Filled from optional ids; every loop over it runs after showHoverViews has inflated the stub
     * and bound the tile again.
     */
    public FLStaticTextView[] hoverTitles;
    public ViewStub hoverViewsStub;
    public View hoverViews;

    public TocGridTile(Context context) {
        super(context);
    }

    public TocGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocGridTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // Built after binding so the posted tasks reach bound views; the show task also refreshes
        // the whole tile through updateContent.
        showSpinnerTask = new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                updateContent();
            }
        };

        hideSpinnerTask = new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.GONE);
            }
        };

        // Tints the indeterminate spinner white on API 21 and newer only.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            spinner.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.createColorFilter(Color.WHITE));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is replaced by an exact spec of the width, so the tile is square: a
        // width of 300 gives a 300 by 300 tile.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, finalMeasureSpec);

        // The gradient height is twice the title's measured height, capped at the width: a 40 px
        // title gives 80 px, and a 200 px title in a 300 px tile gives 300 px.
        if (gradient != null) {
            gradient.measure(MeasureSpec.makeMeasureSpec(finalMeasureSpec, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.min(title.getMeasuredHeight() * 2, width), MeasureSpec.EXACTLY));
            gradient.setBackgroundDrawable(ItemDisplayUtil.getGradientDrawable(getResources().getColor(R.color.black_light_opacity), 48));
        }
    }

    /**
     * The section must be non-null, and this must run before hover or detach, because those paths
     * dereference the section.
     */
    public void setSection(Section section) {
        this.section = section;
        this.section.addObserver(this);

        updateContent();
    }


    /**
     * Picks one of two layouts: a colored sign-in prompt when the section's service needs a login
     * the user lacks, else the image or title text with the spinner following the section's
     * progress flag. The spinner is left untouched in the sign-in branch.
     */
    final void updateContent() {
        image.reset();
        String remoteId = section.sectionData.remoteid;
        if (FlipboardManager.instance.hasService(remoteId)
                && !FlipboardManager.instance.currentUser.isLoggedIn(remoteId)) {
            // not authenticated
            ConfigService partner = FlipboardManager.instance.getConfigService(String.valueOf(section.sectionData.remoteid));
            // The configured color is stored without a leading hash, so one is prepended; for
            // example "ff0000" becomes "#ff0000" before parsing. A value that is not a valid color
            // string makes parseColor throw.
            setBackgroundColor(partner.tocServiceTileColor != null ? Color.parseColor("#" + partner.tocServiceTileColor)
                    : getResources().getColor(R.color.flip_blue));
            String tocSignInText = partner.tocSignInText();
            if (tocSignInText == null) {
                tocSignInText = FlipboardApplication.instance.getResources().getString(R.string.toc_login_service_message);
            }
            message.setText(tocSignInText);
            message.setVisibility(View.VISIBLE);
            title.setText(section.getDisplayTitle());
        } else {
            setBackgroundDrawable(null);
            setTag(section);
            title.setText(section.getDisplayTitle());
            message.setText(null);
            message.setVisibility(View.GONE);

            Drawable image_placeholder = ResourcesCompat.getDrawable(getResources(), placeholderResId, null);
            FeedItem tocItem = section.tocItem;
            // The placeholder shows first, and the loader keeps it until the image arrives; an
            // item without an image shows its title text in the message view instead.
            image.setDrawable(image_placeholder);
            if (tocItem != null) {
                if (tocItem.hasImage()) {
                    Load.newLoader(getContext())
                            .placeholder(image_placeholder)
                            .load(tocItem.getImage())
                            .intoMediaView(image);
                } else {
                    message.setText(ItemDisplayUtil.getTitleText(tocItem));
                    message.setVisibility(View.VISIBLE);
                }
            }

            if (section.inProgress.get()) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.GONE);
            }
        }

        // Hides any overlay left from an earlier hover so stale titles never sit over fresh
        // content.
        if (hoverViews != null) {
            hoverViews.clearAnimation();
            hoverViews.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        section.removeObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }

    /**
     * Only these four messages matter, and all others are ignored. View changes are posted to the
     * main thread instead of being applied on the notifying thread.
     */
    @Override
    public final void onNotify(Object sender, Object value, Object ctx) {
        Section.Message message = (Section.Message) value;
        if (message == Section.Message.END_UPDATE
                || message == Section.Message.EXCEPTION
                || message == Section.Message.RELOGIN) {
            FlipboardManager.instance.runOnMainThread(hideSpinnerTask);
        } else if (message == Section.Message.IN_PROGRESS) {
            FlipboardManager.instance.runOnMainThread(showSpinnerTask);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Consumes hover enter and exit by flipping the hovered state, which makes the view call
        // onHoverChanged; other hover actions go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setHovered(true);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            setHovered(false);
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);

        // When the message view is showing, the overlay appears without any titles, tinted from
        // the section's item image.
        if (hovered) {
            final Section current = section;
            if (message.getVisibility() == View.VISIBLE) {
                int color = getDominantColor(section.tocItem);
                showHoverViews(color);

                for (FLStaticTextView view : hoverTitles) {
                    view.setVisibility(View.GONE);
                }
            } else {
                // collect the first titled items of the section, a group counting as its first item
                current.loadItems()
                .observeOn(Schedulers.computation())
                .flatMap(new OneByOne<FeedItem>())
                .map(new Func1<FeedItem, FeedItem>() {
                    // A group with children stands for its first child, while an empty group
                    // passes through as itself.
                    @Override
                    public FeedItem call(FeedItem feedItem) {
                        return (feedItem.isGroup() && !feedItem.items.isEmpty() ? (FeedItem) feedItem.items.get(0) : feedItem);
                    }
                }).filter(new Func1<FeedItem, Boolean>() {
                    // Untitled items are dropped before take, so the list holds at most
                    // hoverTitles.length items, or fewer if the section runs short.
                    @Override
                    public Boolean call(FeedItem feedItem) {
                        return (ItemDisplayUtil.getTitleText(feedItem) != null);
                    }
                }).take(hoverTitles.length).lift(OperatorToObservableList.<FeedItem>instance())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FeedItem>>() {
                    @Override
                    public void call(List<FeedItem> feedItems) {
                        // The list arrives later on the main thread, so it is dropped if hover
                        // ended or the tile was given another section since the request began.
                        if (isHovered() && current == section) {
                            FeedItem tocItem = section.tocItem;
                            int color = getDominantColor(tocItem);
                            showHoverViews(color);

                            // Slot i shows item i only while the message stays hidden; with two
                            // items, slots 0 and 1 show and slot 2 is hidden.
                            for (int i = 0; i < hoverTitles.length; i++) {
                                if (message.getVisibility() != View.VISIBLE
                                        && feedItems.size() > i) {
                                    hoverTitles[i].setVisibility(View.VISIBLE);
                                    FeedItem feedItem = feedItems.get(i);
                                    CharSequence formattedText = ItemDisplayUtil.getTitleText(feedItem);
                                    hoverTitles[i].setText(formattedText);
                                } else {
                                    hoverTitles[i].setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }, Actions.empty()); // when the items cannot be loaded, no hover titles are shown
            }
        } else if (hoverViews != null) {
            // Un-hovering fades the overlay to alpha 0 over 200 ms but leaves it visible; the next
            // updateContent hides it.
            hoverViews.clearAnimation();
            ViewPropertyAnimator animation = hoverViews.animate()
                    .alpha(0)
                    .setDuration(200);
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                animation.withLayer();
            }
            animation.start();
        }
    }

    /**
     * Falls back to the default overlay color unless the item's image reports dominant colors. The
     * first color is then darkened by capping each channel at 128 and given alpha 150; for
     * example, (200, 50, 255) becomes argb(150, 128, 50, 128).
     */
    final int getDominantColor(FeedItem feedItem) {
        int color = getResources().getColor(R.color.toc_overlay_default);
        if (feedItem != null) {
            Image tocImage = feedItem.getImage();
            if (tocImage != null) {
                int[] colors = tocImage.getDominantColors();
                if (colors != null && colors.length > 0) {
                    color = Color.argb(150, Math.min(128, Color.red(colors[0])),
                            Math.min(128, Color.green(colors[0])),
                            Math.min(128, Color.blue(colors[0]))
                    );
                }
            }
        }
        return color;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void showHoverViews(int color) {
        if (hoverViews == null) {
            hoverViews = hoverViewsStub.inflate();
            ButterKnife.bind(this);
        }

        hoverViews.setVisibility(VISIBLE);
        hoverViews.clearAnimation();
        hoverViews.setBackgroundColor(color);
        hoverViews.setAlpha(0);
        ViewPropertyAnimator animation = hoverViews.animate()
                .alpha(1)
                .setDuration(200);
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            animation.withLayer();
        }
        animation.start();
    }
}
