/*
 * Wires the views inflated inside an ItemActionBar to its fields and click handlers, and returns
 * an unbinder that undoes that wiring. bind looks up each required view by id in source and casts
 * it into the matching field. For five of the views it also attaches a debouncing click listener
 * that calls back into the bar or its helpers. InnerUnbinder keeps those five clickable views so
 * that unbind can detach their listeners after clearing the bar's fields. unbind can run only once
 * per bind.
 */
package flipboard.gui.section;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.activities.CaptionAddActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ItemActionOverflowSheet;
import flipboard.app.R;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.SocialHelper;

public class ItemActionBar$$ViewBinder<T extends ItemActionBar> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        // targetObject must be an ItemActionBar. The final local lets the anonymous listeners
        // below reach the bar after bind returns.
        final ItemActionBar target = (ItemActionBar) targetObject;
        InnerUnbinder<ItemActionBar> unbinder = new InnerUnbinder<>(target);

        // findRequiredView fails with the quoted description if the id is absent from source, so
        // the layout inflated into the bar must contain every id used here.
        target.flipButton = finder.findRequiredView(source, R.id.action_flip, "field 'flipButton'");
        target.flipButton = finder.castView(target.flipButton, R.id.action_flip, "field 'flipButton'");

        // The raw view is kept in the unbinder as well as cast into the field, because unbind must
        // later clear its click listener.
        unbinder.shareButtonView = finder.findRequiredView(source, R.id.action_share, "field 'shareButton' and method 'onShareClicked'");
        target.shareButton = finder.castView(unbinder.shareButtonView, R.id.action_share, "field 'shareButton'");
        // DebouncingOnClickListener ignores a click that arrives before it has re-enabled itself
        // after an accepted one, so a quick double tap acts once.
        unbinder.shareButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onShareClicked();
            }
        });

        unbinder.likeButtonView = finder.findRequiredView(source, R.id.action_like, "field 'likeButton' and method 'onSocialLikeClick'");
        target.likeButton = finder.castView(unbinder.likeButtonView, R.id.action_like, "field 'likeButton'");
        unbinder.likeButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                FlipboardActivity context = (FlipboardActivity) target.getContext();
                // In simple curation a tap on an item whose primary item is not yet liked does not
                // like it directly. Instead it shows a snackbar, and the recommendation is sent
                // when that snackbar goes away. Already liked items, and every item outside simple
                // curation, take the plain path in the else branch.
                if (target.simpleCuration && !target.item.getPrimaryItem().isLiked()) {
                    int actionColor = target.getResources().getColor(2131820874);
                    Snackbar snackBar = Snackbar.make(target.getRootView().findViewById(android.R.id.content),
                            target.getResources().getString(2131428409), Snackbar.LENGTH_LONG);
                    snackBar.setCallback(new Snackbar.Callback() {
                        @Override
                        public final void onDismissed(Snackbar snackbar, int event) {
                            // Event 1 is the support library's dismissal by an action click, so
                            // tapping the action sends no recommendation here. Any other
                            // dismissal, such as a timeout or a swipe, sends it.
                            if (event != 1) {
                                SocialHelper.recommendItem((FlipboardActivity) target.getContext(), "",
                                        target.section, target.item);
                            }
                        }
                    });
                    // The snackbar action opens CaptionAddActivity with the section's remote id
                    // and the item's id, and turns off the transition animation.
                    snackBar.setAction(target.getResources().getString(2131428407),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent captionActivityIntent = new Intent(target.getContext(), CaptionAddActivity.class);
                                    captionActivityIntent.putExtra("sid", target.section.sectionData.remoteid);
                                    captionActivityIntent.putExtra("item_id", target.item.getIdString());
                                    target.getContext().startActivity(captionActivityIntent);
                                    ((FlipboardActivity) target.getContext()).overridePendingTransition(0, 0);
                                }
                            });
                    snackBar.setActionTextColor(actionColor);
                    View snackBarView = snackBar.getView();
                    snackBarView.setBackgroundResource(2131820568);
                    // The message view is found by the support library's own id. When it is found,
                    // it gets the action color, vertical centering and a tinted leading icon
                    // padded away from the text.
                    TextView messageView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    if (messageView != null) {
                        messageView.setTextColor(actionColor);
                        messageView.setGravity(Gravity.CENTER_VERTICAL);
                        Drawable drawable = target.getResources().getDrawable(2130837862);
                        if (drawable != null) {
                            drawable.setColorFilter(ColorFilterUtil.createColorFilter(target.getContext(), 2131820874));
                            messageView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            messageView.setCompoundDrawablePadding(target.getResources()
                                    .getDimensionPixelOffset(2131689556));
                        }
                    }
                    snackBar.show();
                } else {
                    // Outside the snackbar path the item goes straight to SocialHelper.likeItem,
                    // with "layout" as its origin.
                    SocialHelper.likeItem(target.item, context, target.section, "layout");
                }
            }
        });

        unbinder.moreButtonView = finder.findRequiredView(source, R.id.action_more, "field 'moreButton' and method 'showItemActions'");
        target.moreButton = finder.castView(unbinder.moreButtonView, R.id.action_more, "field 'moreButton'");
        unbinder.moreButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                // The more button opens the item's overflow sheet for the bar's section.
                ItemActionOverflowSheet.showOverflowSheet((FlipboardActivity) target.getContext(), target.section, target.item, "item_action_overflow");
            }
        });

        // Both the comment text and the activity text route to shareItem, which opens comments
        // only for items that allow replies.
        unbinder.commentView = finder.findRequiredView(source, R.id.action_comment, "field 'commentTextView' and method 'onSocialCommentClick'");
        target.commentTextView = finder.castView(unbinder.commentView, R.id.action_comment, "field 'commentTextView'");
        unbinder.commentView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.shareItem("layout_button");
            }
        });

        // The comment icon, container, face pile and social text get no listeners, so the unbinder
        // does not keep their raw views.
        target.commentIconView = finder.castView(finder.findRequiredView(source, R.id.comment_indicator, "field 'commentIconView'"), R.id.comment_indicator, "field 'commentIconView'");

        unbinder.activityView = finder.findRequiredView(source, R.id.activity_text, "field 'activityTextView' and method 'onSocialCommentClick'");
        target.activityTextView = finder.castView(unbinder.activityView, R.id.activity_text, "field 'activityTextView'");
        unbinder.activityView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.shareItem("layout_button");
            }
        });

        target.actionItemsContainer = finder.castView(finder.findRequiredView(source, R.id.action_items_container, "field 'actionItemsContainer'"), R.id.action_items_container, "field 'actionItemsContainer'");
        target.overlappingFacePileView = finder.castView(finder.findRequiredView(source, R.id.social_facepile, "field 'overlappingFacePileView'"), R.id.social_facepile, "field 'overlappingFacePileView'");
        target.socialTextView = finder.castView(finder.findRequiredView(source, R.id.social_text, "field 'socialTextView'"), R.id.social_text, "field 'socialTextView'");

        // The caller must keep the returned unbinder in order to release these references later.
        return unbinder;
    }

    /**
     * Holds the bar and the five clickable views until unbind. A non-null target marks the
     * bindings as still live.
     */
    protected static class InnerUnbinder<T extends ItemActionBar> implements Unbinder {
        private T target;
        View shareButtonView;
        View activityView;
        View likeButtonView;
        View moreButtonView;
        View commentView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second call finds target null and throws, so unbind is valid once per bind.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.flipButton = null;
            target.shareButton = null;
            target.likeButton = null;
            target.moreButton = null;
            target.commentTextView = null;
            target.commentIconView = null;
            target.activityTextView = null;
            target.actionItemsContainer = null;
            target.overlappingFacePileView = null;
            target.socialTextView = null;
            // Detaching each listener drops the reference it holds to the bar, and then the kept
            // view reference is dropped too.
            shareButtonView.setOnClickListener(null);
            shareButtonView = null;
            activityView.setOnClickListener(null);
            activityView = null;
            likeButtonView.setOnClickListener(null);
            likeButtonView = null;
            moreButtonView.setOnClickListener(null);
            moreButtonView = null;
            commentView.setOnClickListener(null);
            commentView = null;
            target = null;
        }
    }
}
