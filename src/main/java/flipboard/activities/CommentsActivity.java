/*
 * Shows the comment thread for one feed item and lets the user post replies. onCreate resolves the
 * section and item from intent extras, picks the service whose account is needed to comment, binds
 * the views, then shows the comments either in a bottom sheet on phones or in an inline view
 * otherwise. The send button's handler, attached by the binder, posts the comment and calls
 * prepareInput to reset the field, while a text-change stream shows or hides that button. Hiding
 * the sheet finishes the activity, and finish drops the exit transition on phones.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jakewharton.rxbinding.widget.RxTextView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialCardHelper;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorDistinctUntilChanged;

/**
 * Fields without access modifiers are package-visible so the generated binder can assign the views
 * and read the state its click handler needs.
 */
public final class CommentsActivity extends FlipboardActivity {
    Section section;
    String itemIdString;
    String fromUser;
    boolean showPreview;
    FeedItem item;
    ConfigService configService;
    FeedItem primaryItem;

    FloatingActionButton fab;
    View inputContainer;
    CommentsView commentsView;
    FLMentionEditText input;
    BottomSheetLayout bottomSheet;

    int extraPadding;
    int fabMargin;

    /**
     * Only sid, item_id_string and flipboard_nav_from are set here; from_user, show_preview and
     * show_keyboard are optional extras that onCreate reads with null or false defaults.
     */
    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String fromScreen) {
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.sectionData.remoteid);
        intent.putExtra("item_id_string", feedItem.getIdString());
        intent.putExtra("flipboard_nav_from", fromScreen);
        return intent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bottomSheetEnabled = false;
        // The stub's layout is chosen and inflated before ButterKnife.bind, so any required views
        // it contains exist when the binder looks them up.
        setContentView(2130903154);
        ViewStub childViewStub = ((ViewStub) findViewById(R.id.view_stub));
        if (FlipboardApplication.instance.isPhoneMode()) {
            childViewStub.setLayoutResource(2130903153);
        } else {
            childViewStub.setLayoutResource(2130903146);
        }
        childViewStub.inflate();
        ButterKnife.bind(this);
        suspendGestures();

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        if (sectionId != null) {
            section = flipboardManager.currentUser.findSection(sectionId);
            // An unknown section id gets a new Section on the flipboard service, registered as
            // pending with the current user, so the lookup below has something to search.
            if (section == null) {
                section = new Section(sectionId, null, "flipboard", null, false);
                FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
            }
        }

        fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            // The hint is a format string filled with the user being replied to.
            input.setHint(String.format(getString(2131427974), fromUser));
        }

        itemIdString = intent.getStringExtra("item_id_string");
        if (itemIdString != null && section != null) {
            item = section.findItemById(itemIdString);
            // The found item is unwrapped before use, so activity wrappers are replaced by the
            // item they carry.
            item = ItemUtil.unwrapActivityItem(item);
        }

        // Everything below dereferences both item and section, so a missing one closes the screen
        // immediately.
        if (item == null || section == null) {
            finish();
            return;
        }

        primaryItem = item.getPrimaryItem();
        // Items with social context or from the reader service comment through their primary
        // item's service; all others use flipboard, and this is the service the send handler
        // checks for a logged-in account.
        if (item.hasSocialContext() || item.isGoogleReaderItem()) {
            configService = FlipboardManager.sharedInstance.getConfigService(primaryItem.service);
        } else {
            configService = FlipboardManager.sharedInstance.getConfigService("flipboard");
        }

        if (primaryItem.canReply) {
            inputContainer.setVisibility(View.VISIBLE);
            // Posted because the button's measured width is only known after layout; with a 56 px
            // button and a 16 px fabMargin the input's right padding grows by 72 px.
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.setPadding(
                            input.getPaddingLeft(),
                            input.getPaddingTop(),
                            input.getPaddingRight() + fab.getMeasuredWidth() + fabMargin,
                            input.getPaddingBottom()
                    );
                }
            });
            input.setService(primaryItem.service);
            // Runs once here so the field starts empty, or holding the default share text when the
            // service enables it.
            prepareInput();
        } else {
            inputContainer.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
        }

        showPreview = intent.getBooleanExtra("show_preview", false);
        // Sets the default reply target that the send handler falls back from only when the input
        // names another item.
        input.setItemReplyingTo(primaryItem);

        if (FlipboardApplication.instance.isPhoneMode()) {
            // On phones the comment list lives in a separate view inflated into the bottom sheet,
            // while otherwise it is found already in the inflated stub layout.
            commentsView = (CommentsView) getLayoutInflater().inflate(2130903146, bottomSheet, false);
            commentsView.bind(section, item, fromUser, showPreview);
            commentsView.setCommentInput(input);
            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openSocialItem(CommentsActivity.this, item);
                }
            });
            padListForInput(commentsView.getList());
            // The sheet peeks at two thirds of the screen height, for example 1280 px on a 1920 px
            // screen.
            bottomSheet.setPeekSheetTranslation(AndroidUtil.getScreenHeight() * 2 / 3);
            bottomSheet.setShouldDimContentView(true);
            // Starts transparent; the sheet transformer fades it in as the sheet reaches its peek
            // position.
            fab.setAlpha(0F);

            // Bind views that parallax as BottomSheetLayout animates.
            bottomSheet.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.showWithSheetView(commentsView, new BaseViewTransformer() {
                        @Override
                        public final void transformView(float progressToPeek, float peekTranslation, BottomSheetLayout parent, View sheet) {
                            if (inputContainer.getVisibility() != View.GONE) {
                                // Fraction of the way to the peek position, clamped to 0..1.
                                float progressToPeek01 = JavaUtil.clamp((progressToPeek / peekTranslation), 0, 1);
                                // The input container slides up from one full height below to its
                                // resting place; at a fraction of 0.5 and a height of 100 px it
                                // sits 50 px down.
                                inputContainer.setTranslationY(inputContainer.getHeight() - inputContainer.getHeight() * progressToPeek01);
                                // The button moves half as far, from half its height down to zero,
                                // so at a fraction of 0.5 and a 100 px height it sits 25 px down.
                                fab.setTranslationY(fab.getHeight() - fab.getHeight() * (0.5F + progressToPeek01 / 2));

                                // A hardware layer is used only while the sheet is between fully
                                // closed and fully open, and dropped once it rests at either end.
                                if (progressToPeek != 0 && progressToPeek != parent.getHeight()) {
                                    AndroidUtil.setLayerType(fab, View.LAYER_TYPE_HARDWARE);
                                } else {
                                    AndroidUtil.setLayerType(fab, View.LAYER_TYPE_NONE);
                                }
                                fab.setAlpha(progressToPeek01);
                            }
                        }
                    });
                }
            });
            bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public final void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Dismissing the sheet closes the whole activity; the listener removes itself
                    // so it runs only once.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        } else {
            commentsView = (CommentsView) ButterKnife.findById(this, R.id.comments_view);
            commentsView.bind(section, item, fromUser, showPreview);
            commentsView.setCommentInput(input);
            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openSocialItem(CommentsActivity.this, item);
                }
            });
            padListForInput(commentsView.getList());
        }

        // Records that the comment screen was viewed, tagged with the screen that opened it.
        String fromScreen = getIntent().getStringExtra("flipboard_nav_from");
        UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null)
                .set(UsageEvent.CommonEventData.nav_from, fromScreen)
                .submit();

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // Hide the FAB while the input is empty and show it once text is entered.
        RxTextView.textChanges(input).map(new Func1<CharSequence, Object>() {
            @Override
            public Object call(CharSequence input) {
                return TextUtils.isEmpty(input);
            }
        }).lift((Observable.Operator) OperatorDistinctUntilChanged.instance())
                .compose(BindTransformer.bindActivity(this))
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isEmpty) {
                        if (isEmpty) {
                            // Shrinks over 100 ms, then hides the button and restores its scale to
                            // 1 so it is not left at zero size.
                            ViewCompat.animate(fab)
                                    .scaleX(0).scaleY(0)
                                    .setDuration(100L)
                                    .setInterpolator(interpolator)
                                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                        @Override
                                        public final void onAnimationEnd(View view) {
                                            fab.setVisibility(View.INVISIBLE);
                                            fab.setScaleX(1);
                                            fab.setScaleY(1);
                                        }
                                    })
                                    .start();
                        } else {
                            // Stops any running hide animation and restarts from zero scale so the
                            // grow animation always starts from the same point.
                            ViewCompat.animate(fab).cancel();
                            fab.setScaleX(0);
                            fab.setScaleY(0);
                            fab.setVisibility(View.VISIBLE);
                            ViewCompat.animate(fab).scaleX(1).scaleY(1)
                                    .setDuration(100L)
                                    .setInterpolator(interpolator)
                                    .setListener(null)
                                    .start();
                        }
                    }
                });

        if (intent.getBooleanExtra("show_keyboard", false)) {
            // Opens the soft keyboard on arrival when the caller asked for it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Called from onCreate and from the send handler right after a comment is submitted.
     */
    final void prepareInput() {
        AndroidUtil.hideSoftKeyboard(this);
        // Resets the mention input's own state before its text is emptied.
        input.clear();

        Editable text = input.getText();
        if (text != null) {
            text.clear();
        }
        // When the service enables default share text, the field is refilled and the cursor placed
        // at its end.
        if (configService.defaultShareTextEnabled) {
            String defaultShareText = SocialCardHelper.getDefaultShareText(primaryItem);
            input.setText(defaultShareText);
            input.setSelection(defaultShareText.length());
        }
    }

    /**
     * Keeps the list's last rows visible above the overlaid input container and button.
     */
    private void padListForInput(final RecyclerView list) {
        // Captured once so repeated layout passes set the padding from the original value instead
        // of piling it up.
        final int bottomPadding = inputContainer.getPaddingBottom();
        inputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Bottom padding equals the original padding plus the container height plus half
                // the button height, for example 8 + 120 + 28 = 156 px.
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), bottomPadding + v.getMeasuredHeight() + fab.getMeasuredHeight() / 2);
            }
        });
    }

    @Override
    public final String getCurrentScreenName() {
        return "social_card";
    }

    @Override
    public final void finish() {
        super.finish();
        if (FlipboardApplication.instance.isPhoneMode()) {
            overridePendingTransition(0, 0);
        }
    }
}
