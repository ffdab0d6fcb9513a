/*
 * Lets a signed-in user name and describe a new magazine over a background image, create it on the
 * server, and then invite contributors or share a link to it. onCreate binds the views through
 * Butter Knife, loads the background from the intent extras, and wires text watchers that switch
 * the next button on only while the title has text. onNextClick either prompts for sign-in, closes
 * the screen once published, or freezes the fields and sends the create request. The request's
 * observer stores the returned magazine, sets published and animates the invite views in.
 * onInviteClick then uses the stored magazine and imageUrl to fetch share text and a url, and
 * shares them as plain text or with a rendered image.
 */
package flipboard.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLTextWatcherAdapter;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.hints.EducationHintView;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class CreateMagazineActivity extends FlipboardActivity {

    FLMediaView backgroundImageView;
    TextView nextButton;
    FLToolbar toolbar;
    View editContainer;
    View editTextsContainer;
    EditText editTitle;
    EditText editDescription;
    View discoverabilityContainer;
    SwitchCompat discoverabilityToggle;
    TextView discoverabilitySummary;
    LinearLayout buttonsContainer;
    TextView invitePeopleText;
    TextView callToActionTextView;
    TextView shareLinkText;

    /**
     * Made visible and slid in one after another only once the magazine has been created.
     */
    List<View> inviteViews;

    /**
     * Non-null only while the post-creation hint is on screen in the education flow; onInviteClick
     * removes it and clears this field.
     */
    EducationHintView educationHint;
    /**
     * Filled in onCreate from the intent extras and later sent with the share-link request.
     */
    private String imageUrl;
    /**
     * Null until the create request succeeds; onInviteClick reads its remoteid and title.
     */
    Magazine magazine;
    /**
     * Read from the intent extras and passed with the magazine usage event after creation.
     */
    String navFrom;
    /**
     * Set on the main thread after creation succeeds; from then on onNextClick only closes the
     * screen.
     */
    boolean published;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_magazine);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Cancelled is the default result; only a successful create replaces it with RESULT_OK and
        // the new magazine id, so leaving early reports that nothing was created.
        setResult(RESULT_CANCELED);

        // When the intent carries no extras at all, no background image is loaded and navFrom
        // stays null.
        Intent intent = getIntent();
        Bundle parameters = intent.getExtras();
        // Image precedence is extra_image_json, then extra_image_url, then the configured default.
        // With the default, imageUrl stays null and is passed as null to shortenSection later.
        if (parameters != null) {
            final Load.CompleteLoader loader;
            if (parameters.containsKey("extra_image_json")) {
                // image passed as JSON
                Image image = JsonSerializationWrapper.fromJson(parameters.getString("extra_image_json"), Image.class);
                // The whole Image goes to the loader, while imageUrl keeps only its largest
                // available url for the share request.
                loader = Load.newLoader(this).load(image);
                this.imageUrl = image.getLargestAvailableUrl();
            } else if (parameters.containsKey("extra_image_url")) {
                // url passed from another activity
                this.imageUrl = parameters.getString("extra_image_url");
                loader = Load.newLoader(this).load(imageUrl);
            } else {
                // default
                loader = Load.newLoader(this)
                        .load(FlipboardManager.sharedInstance.getConfigSettings().DefaultMagazineImageURLString);
            }
            // All three branches feed one loader, so the chosen image is drawn into
            // backgroundImageView the same way whatever its source.
            loader.withoutCrossFade().intoMediaView(backgroundImageView);

            this.navFrom = parameters.getString("navFrom");
        }

        editTitle.setTypeface(FlipboardManager.sharedInstance.boldTypeface);
        editTitle.setHint(getString(R.string.create_magazine_magazine_title_hint).toUpperCase());
        // An empty title disables the next button and greys it with no background; any text
        // enables it with the highlighted background and colour.
        editTitle.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.edition_open_button_background);
                    nextButton.setTextColor(CreateMagazineActivity.this.getResources().getColor(R.color.twitter_blue));
                } else {
                    nextButton.setTextColor(CreateMagazineActivity.this.getResources().getColor(R.color.gray_light));
                    nextButton.setBackgroundDrawable(null);
                    nextButton.setEnabled(false);
                }
            }
        });
        // A second watcher on the same field shows the upper-cased hint again whenever the title
        // is emptied and hides it otherwise.
        editTitle.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editTitle.length() == 0) {
                    editTitle.setHint(getString(R.string.create_magazine_magazine_title_hint).toUpperCase());
                } else {
                    editTitle.setHint(null);
                }
            }
        });

        // in the education flow, show a hint on the title field until something is typed
        if (intent.getBooleanExtra("in_education_flow", false)) {
            View hintView = getLayoutInflater().inflate(R.layout.hint_add_more_item, null);
            ((FLTextView) hintView.findViewById(R.id.title)).setText(R.string.flip_add_topic_hint_title);
            ((FLTextView) hintView.findViewById(R.id.message)).setText(R.string.flip_create_magazine_hint_message);
            FLTextView action = (FLTextView) hintView.findViewById(R.id.action);
            action.setVisibility(View.VISIBLE);
            action.setText(R.string.flip_create_magazine_hint_action);
            final EducationHintView hint = new EducationHintView(this);
            hint.show(this, editTitle, hintView);
            // textChanges also emits the current text on subscription; that empty title is
            // filtered out, so the hint stays until the first character is typed. The subscription
            // is tied to the activity's lifecycle.
            Observable textValid = RxTextView.textChanges(editTitle)
                    .compose(BindTransformer.bindActivity(this))
                    .filter(new Func1<CharSequence, Boolean>() {
                        @Override
                        public Boolean call(CharSequence t) {
                            return t.length() > 0;
                        }
                    });
            textValid.subscribe(new SubscriberAdapter<Object>() {
                @Override
                public void onNext(Object value) {
                    hint.fadeOutAndRemove();
                    // Unsubscribing after the first non-empty text means later edits, including
                    // clearing the title, never touch the already removed hint.
                    unsubscribe();
                }

                @Override
                public void onError(Throwable t) {
                    throw new RuntimeException(t);
                }
            });
        }

        editDescription.setTypeface(FlipboardManager.sharedInstance.regularTypeface);
        editDescription.addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editDescription.length() == 0) {
                    editDescription.setHint(R.string.create_magazine_magazine_description_hint);
                } else {
                    editDescription.setHint(null);
                }
            }
        });

        Drawable inviteIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_invite, null);
        // mutate gives this drawable its own state, so the grey filter does not tint other users
        // of the same icon resource.
        inviteIcon.mutate().setColorFilter(ColorFilterUtil.createColorFilter(getResources().getColor(R.color.gray_dark)));
        invitePeopleText.setCompoundDrawablesWithIntrinsicBounds(inviteIcon, null, null, null);

        Drawable shareIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_touchwiz_share, null);
        shareIcon.mutate().setColorFilter(ColorFilterUtil.createColorFilter(getResources().getColor(R.color.gray_dark)));
        shareLinkText.setCompoundDrawablesWithIntrinsicBounds(shareIcon, null, null, null);

        // Private-profile users cannot create a public magazine: the switch is forced off and
        // disabled, and the row is disabled too, so neither the switch nor a row tap can turn it
        // on.
        if (FlipboardManager.sharedInstance.currentUser.privateProfile) {
            discoverabilityToggle.setChecked(false);
            discoverabilityToggle.setEnabled(false);
            // This text is set after setChecked, so it wins over whatever the check listener wrote
            // if the state changed.
            discoverabilitySummary.setText(R.string.magazine_enlist_private_user_summary_description);
            discoverabilityContainer.setEnabled(false);
        }
    }

    /**
     * Fetches share text and a url from shortenSection, showing a waiting message on the next
     * button when the request is subscribed. On the result it either shares plain text or a
     * snapshot of the edit area with formatted text, logs a tap_invite_contributor event and hides
     * the call-to-action text. The request is bound to the activity's lifecycle.
     */
    final void onInviteClick(View view) {
        // Only the share-link view takes the plain-text route; the invite view, or any other id,
        // takes the image route.
        final boolean isShareLink = view.getId() == R.id.share_link_text;
        FlapClient.shortenSection(this, magazine.remoteid, magazine.title, imageUrl, true).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                nextButton.setText(R.string.create_magazine_just_a_moment);
            }
        }).doOnNext(new Action1<Pair<String, String>>() {
            @Override
            public void call(Pair<String, String> stringStringPair) {
                String shareText = stringStringPair.first;
                String shareUrl = stringStringPair.second;
                if (isShareLink) {
                    // The share message is built by filling the magazine title and the returned
                    // share text into the format string.
                    AndroidUtil.shareText(CreateMagazineActivity.this, String.format(getString(R.string.magazine_enlist_share_intent), magazine.title, shareText));
                    UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                            .set(UsageEvent.CommonEventData.url, shareUrl)
                            .set(UsageEvent.CommonEventData.nav_from, "magazine_create")
                            .submit();
                } else {
                    // The bitmap matches editContainer's current size; RGB_565 uses 2 bytes per
                    // pixel, so a 1080 by 600 area takes about 1.3 MB.
                    Bitmap shareableView = Bitmap.createBitmap(editContainer.getWidth(), editContainer.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(shareableView);
                    editContainer.draw(c);

                    Uri imageUri = SocialHelper.saveShareImage(CreateMagazineActivity.this, shareableView);
                    SocialHelper.shareFormattedText(CreateMagazineActivity.this, FlipboardManager.sharedInstance.currentUser.getAccount("flipboard").getName(), magazine.title, shareText, shareUrl, imageUri);
                    // Recycled after both helper calls have run, freeing the pixel memory at once
                    // instead of waiting for garbage collection.
                    shareableView.recycle();
                    UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                            .set(UsageEvent.CommonEventData.url, shareUrl)
                            .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                            .set(UsageEvent.CommonEventData.nav_from, "magazine_create")
                            .submit();
                }
                // Runs on both routes, once a result has arrived.
                callToActionTextView.setVisibility(View.GONE);
            }
        }).compose(BindTransformer.bindActivity(this)).subscribe(new ObserverAdapter<Pair<String, String>>());

        // The education hint is removed as soon as the tap happens, without waiting for the share
        // request.
        if (educationHint != null) {
            educationHint.fadeOutAndRemove();
            educationHint = null;
        }
    }

    @Override
    public final String getCurrentScreenName() {
        // The same string is passed to the login prompt by onNextClick and is written literally as
        // nav_from in the invite events.
        return "magazine_create";
    }

    /**
     * Three outcomes. Without a Flipboard account the sign-in prompt shows. After publishing, the
     * tap closes the screen. Otherwise the fields are frozen and the create request is sent.
     */
    protected void onNextClick() {
        if (FlipboardManager.sharedInstance.currentUser.hasNoFlipboardAccount()) {
            SocialHelper.showLoginPrompt(this, getCurrentScreenName());
        } else {
            if (published) {
                if (getIntent().getBooleanExtra("in_education_flow", false)) {
                    ActivityUtil.openNewMagazineEducation(this, "group_edu");
                }
                finish();
                return;
            }

            // Both values are trimmed before they are sent, so surrounding spaces never reach the
            // server.
            final String title = editTitle.getText().toString().trim();
            final String description = JavaUtil.trim((CharSequence) editDescription.getText().toString());

            // turn the title and description into a fixed, centered header
            editTextsContainer.setPadding(0, AndroidUtil.dpToPx(20f, CreateMagazineActivity.this), 0, 0);
            editTitle.setInputType(editTitle.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Only the displayed title is upper-cased; the request below still sends the trimmed
            // title in its typed case.
            editTitle.setText(title.toUpperCase());
            editTitle.setEnabled(false);
            editTitle.setBackgroundDrawable(null);
            editTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            editTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            editTitle.setTextColor(getResources().getColor(R.color.white_disabled));
            // An empty description is hidden rather than left as a blank disabled field.
            if (TextUtils.isEmpty(description)) {
                editDescription.setVisibility(View.GONE);
            } else {
                editDescription.setEnabled(false);
                editDescription.setBackgroundDrawable(null);
                editDescription.setGravity(Gravity.CENTER_HORIZONTAL);
                editDescription.setInputType(editDescription.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editDescription.setTextColor(getResources().getColor(R.color.white_translucent));
                editDescription.setTypeface(FlipboardManager.sharedInstance.mediumTypeface);
                editDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                editDescription.setPadding(0, 0, 0, 0);
            }

            final FLProgressDialogFragment d = new FLProgressDialogFragment();
            d.setMessage(R.string.magazine_creating);
            // Cancelling the progress dialog closes the screen.
            d.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            };
            // shows the progress dialog only if creating takes longer than the delay
            final Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown only while the activity is resumed, since showing a
                    // fragment after its state has been saved throws.
                    if (resumed) {
                        d.show(getSupportFragmentManager(), "progress_dialog");
                    }
                }
            };

            // With the 500 ms delay, a request answered in 300 ms lets finishProgress remove
            // showRunnable before it runs, while resumed, so no dialog flashes.
            FlipboardManager.sharedInstance.postDelayed(showRunnable, 500);
            // Both callbacks post their UI changes through runOnMainThread, while the model
            // updates and setResult in notifySuccess run on whatever thread calls back.
            final Flap.TypedResultObserver<Map<String, Object>> observer = new Flap.TypedResultObserver<Map<String, Object>>() {
                @Override
                public void notifySuccess(final Map<String, Object> result) {
                    activityLog.info("succes %s", result);
                    FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            finishProgress();
                        }
                    });
                    final Magazine m;
                    // The response must hold a "magazine" map, which is turned back into JSON and
                    // parsed as a Magazine; without it the call goes to notifyFailure, which shows
                    // the error toast and closes the screen.
                    Map map = (Map) result.get("magazine");
                    if (map != null) {
                        String mString = JsonSerializationWrapper.toJson(map);
                        m = JsonSerializationWrapper.fromJson(mString, Magazine.class);
                    } else {
                        notifyFailure(getString(R.string.magazine_could_not_be_created));
                        return;
                    }

                    // Stored here so later invite taps can read its remoteid and title; it is also
                    // added to the current user's magazines.
                    magazine = m;
                    FlipboardUtil.submitMagazineUsage(magazine, navFrom);
                    flipboardManager.currentUser.addMagazine(magazine);
                    flipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // published flips on the main thread together with the button label,
                            // so the next tap on the same button closes the screen.
                            published = true;
                            nextButton.setText(R.string.magazine_done);
                            discoverabilityContainer.setVisibility(View.GONE);

                            toolbar.setVisibility(View.GONE);
                            List<View> views;
                            if (getIntent().getBooleanExtra("in_education_flow", false)) {
                                View hintView = getLayoutInflater().inflate(R.layout.hint_add_more_item, null);
                                ((FLTextView) hintView.findViewById(R.id.title)).setText(R.string.flip_create_magazine_now_published);
                                ((FLTextView) hintView.findViewById(R.id.message)).setText(R.string.flip_create_magazine_removable);
                                educationHint = new EducationHintView(CreateMagazineActivity.this);
                                educationHint.show(CreateMagazineActivity.this, invitePeopleText, hintView);
                                // Inserts education hint view into the animation flow
                                views = new ArrayList<>(inviteViews);
                                // Putting the hint at position 0 makes it animate first, before
                                // the invite views.
                                views.add(0, educationHint);
                            } else {
                                views = inviteViews;
                            }

                            for (int i = 0; i < views.size(); i++) {
                                final View targetView = views.get(i);
                                targetView.setAlpha(0);
                                // Each view starts below the screen, shifted down by screen height
                                // minus its top: a view with top 400 on a 1920-pixel screen starts
                                // 1520 pixels lower and slides back to 0 while fading in.
                                targetView.setTranslationY(AndroidUtil.getScreenHeight() - targetView.getTop());
                                AnimatorSet set = new AnimatorSet();
                                set.playTogether(
                                        ObjectAnimator.ofFloat(targetView, View.TRANSLATION_Y, AndroidUtil.getScreenHeight() - targetView.getTop(), 0),
                                        ObjectAnimator.ofFloat(targetView, View.ALPHA, 0f, 1f));
                                set.setDuration(500);
                                set.setInterpolator(new OvershootInterpolator(0.4f));
                                set.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // A view becomes visible only when its own delayed
                                        // animation starts, so waiting views stay hidden rather
                                        // than showing at their final place.
                                        targetView.setVisibility(View.VISIBLE);
                                    }
                                });
                                // The start delay grows by 100 ms per position: with the five
                                // invite views the last starts 400 ms after the first, and 500 ms
                                // in the education flow, where the hint takes position 0.
                                set.setStartDelay(i * 100);
                                set.start();
                            }
                        }
                    });
                    // Setting the result here means any later finish reports the new magazine id
                    // to the caller.
                    Intent intent = new Intent();
                    intent.putExtra("extra_created_magazine_id", magazine.remoteid);
                    setResult(RESULT_OK, intent);
                }

                @Override
                public void notifyFailure(final String message) {
                    activityLog.info("fail %s", message);
                    flipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog is dismissed, a warning toast is shown and the
                            // screen closes with the result still cancelled.
                            finishProgress();
                            getToast().showWithIcon(R.drawable.toast_icon_warning, getResources().getString(R.string.magazine_create_error));
                            finish();
                        }
                    });
                }

                // Removes the pending dialog show and dismisses the dialog, but only while the
                // activity is resumed; otherwise both are left as they are.
                final void finishProgress() {
                    if (resumed) {
                        FlipboardManager.sharedInstance.removeCallbacks(showRunnable);
                        if (resumed) {
                            d.dismiss();
                        }
                    }
                }
            };

            // The switch state picks the visibility; private-profile users have it forced off in
            // onCreate, so their magazines are created private.
            Section.MagazineVisibility empty = discoverabilityToggle.isChecked() ? Section.MagazineVisibility.publicMagazine : Section.MagazineVisibility.privateMagazine;
            // The request starts only after the fields are frozen and the delayed dialog is
            // scheduled, and it reports back to observer.
            flipboardManager.new CreateMagazineRequest(flipboardManager.currentUser).start(title, description, empty, observer);
        }
    }
}
