/*
 * Shows one section feed in a single fragment, and picks between two fragment implementations by a
 * settings flag whenever it creates or replaces that fragment. On a first launch it also runs an
 * onboarding bottom bar, whose flipper moves past a swipe hint once the user has flipped forward.
 * Menu, click, item-change, bitmap and sync handlers forward to the current fragment and branch on
 * its type, because the two fragment kinds expose their section and actions differently. The
 * fragment is tagged "section" so a recreated activity finds it again instead of making another.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionTabletView;
import flipboard.gui.section.SectionViewFragment;
import flipboard.gui.section.SectionViewPresenter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class SectionActivity extends FeedActivity {

    /**
     * Set to a SectionFragment or a SectionViewFragment; several methods below cast it to one of
     * these two types.
     */
    public FlipboardPageFragment pageFragment;
    View bottomBarCreateAccountView;
    TextView swipeHintView;
    ViewSwitcher bottomBarViewFlipper;

    /**
     * Set when the onboarding create-account bar opens the picker, and reset on every resume.
     */
    boolean createAccountClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An activity that is already finishing skips all setup and passes a null state, so the
        // superclass restores nothing.
        if (isFinishing() || finishing) {
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);



        final Intent intent = getIntent();
        bottomSheetEnabled = true;
        if (FlipboardManager.sharedInstance.isFirstLaunch()) {
            setContentView(R.layout.activity_section_onboard);
            ButterKnife.bind(this);

            bottomBarCreateAccountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openInAppPicker(SectionActivity.this, false, "first_launch");
                    createAccountClicked = true;
                }
            });

            bottomBarCreateAccountView.setBackgroundDrawable(ItemDisplayUtil.getBackgroundDrawable(getResources().getColor(R.color.status_blue)));

            // Where flipping does not work in portrait, the hint tells the user to swipe between
            // sections; otherwise the layout's default text stays.
            if (!FlipboardApplication.instance.shouldFlipInPortrait()) {
                swipeHintView.setText(R.string.swipe_to_switch_sections);
            }

            // The swipe hint is replaced once the user has flipped forward in a section
            if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("has_swiped_in_section", false) && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                // The advance happens only when the flipper is not already showing the
                // create-account view.
                bottomBarViewFlipper.showNext();
            } else {
                // Flip events are received only while the activity is alive, through the bind
                // transformer.
                Observable<FlipUtil.FlipEvent> observable = FlipUtil.flipBus.observeOf(FlipUtil.Message.FLIP_WILL_COMPLETE, FlipUtil.Message.FLIPS_IDLE)
                        .compose(BindTransformer.bindActivity(this))
                        .subscribeOn(AndroidSchedulers.mainThread());
                observable.subscribe(new SubscriberAdapter<FlipUtil.FlipEvent>() {
                    @Override
                    public void onNext(FlipUtil.FlipEvent flipEvent) {
                        // A positive delta is a forward flip. The saved flag sends later launches
                        // into the early branch above, and the subscriber unsubscribes itself so
                        // the flipper advances only once.
                        if (flipEvent.delta > 0 && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                            bottomBarViewFlipper.showNext();
                            FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("has_swiped_in_section", true).apply();
                            this.unsubscribe();
                        }
                    }
                });
            }
        } else {
            setContentView(R.layout.activity_section);
        }

        // A fresh start creates and adds the fragment. After recreation, the fragment manager has
        // already restored the old fragment under the same tag, so it is looked up instead of
        // being added twice.
        if (savedInstanceState == null) {
            String sectionId = intent.getStringExtra("sid");
            String fromNav = intent.getStringExtra("flipboard_nav_from");
            if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_new_section_view", false)) {
                pageFragment = SectionViewFragment.Companion.newInstance(
                        sectionId, fromNav, true
                );
            } else {
                pageFragment = SectionFragment.newInstance(
                        sectionId,
                        intent.getBooleanExtra("extra_launched_from_samsung", false),
                        intent.getBooleanExtra("launched_by_sstream", false),
                        intent.getIntExtra("extra_initial_page_index", -1),
                        fromNav
                );
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, pageFragment, "section")
                    .commit();
        } else {
            pageFragment = (FlipboardPageFragment) getSupportFragmentManager().findFragmentByTag("section");
        }

        SectionFragment.handleIntent(this, getIntent());

        // The feed of a linked network (its section id is the service's) may suggest following
        // the company's account there; each showing is counted for the next time.
        String sectionId = intent.getStringExtra("sid");
        // Runs only on a fresh start, so recreation neither prompts nor counts again, and only
        // when the current user has an account under the section id.
        if (savedInstanceState == null && sectionId != null && FlipboardManager.sharedInstance.currentUser.getAccount(sectionId) != null) {
            ConfigService service = FlipboardManager.sharedInstance.getConfigService(sectionId);
            if (SocialHelper.shouldPromptFollow(service)) {
                SocialHelper.showFollowFlipboardDialog(this, service);
            }
            // Usage is recorded whether or not the prompt was shown.
            SocialHelper.recordUsage(service.id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        createAccountClicked = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An instance launched with this extra uses the manager's delayed post (300) to finish
        // every other SectionActivity.
        if (getIntent().getExtras().getBoolean("should_finish_other_section_activites")) {
            FlipboardManager.sharedInstance.postDelayedAfter(300, new Runnable() {
                @Override
                public void run() {
                    FlipboardActivity.forEachActivity(SectionActivity.class, new flipboard.util.Callback() {
                        @Override
                        public final void call(Object o) {
                            SectionActivity activity = (SectionActivity) o;
                            // Skips itself, so only the other section screens close.
                            if (activity != SectionActivity.this) {
                                activity.finish();
                            }
                        }
                    });
                    getIntent().getExtras().remove("should_finish_other_section_activites");
                }
            });
        }
    }

    @Override
    protected final void restartActivity() {
        // Recreating means replacing the fragment for the current item source, tagged "recreate",
        // rather than restarting the activity.
        showSection(getItemSource(), "recreate");
    }

    public void onBackToTopClicked(View v) {
        if (pageFragment != null
                && v != null
                && pageFragment instanceof SectionFragment) {
            ((SectionFragment) pageFragment).onBackToTopClicked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the first claim on the item; the superclass sees only the items the
        // fragment declines.
        boolean handled = pageFragment.onMenuItemClick(item);
        if (!handled) {
            super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Replaces the current fragment with a new one for sectionId, using the same settings flag as
     * onCreate to choose the type. For the older fragment type, an empty from value is logged and
     * left out of the arguments.
     */
    public final void showSection(String sectionId, String from) {
        if (FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_new_section_view", false)) {
            pageFragment = SectionViewFragment.Companion.newInstance(sectionId, from, true);
        } else {
            SectionFragment f = new SectionFragment();

            // A capacity of 2 holds the section id and the optional from entry.
            Bundle args = new Bundle(2);
            args.putString("sid", sectionId);
            if (JavaUtil.isEmpty(from)) {
                activityLog.debug("\"from\" source not provided for section view event with identifier %s", sectionId);
            } else {
                args.putString("flipboard_nav_from", from);
            }
            f.setArguments(args);

            pageFragment = f;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, pageFragment, "section")
                .commit();
    }

    @Override
    protected final String getItemSource() {
        // Takes the remote id from whichever fragment type holds the section. It falls back to the
        // superclass source when there is no fragment or no section yet.
        Section section = null;
        if (pageFragment != null) {
            if (pageFragment instanceof SectionFragment) {
                section = ((SectionFragment) pageFragment).section;
            } else {
                section = ((SectionViewFragment) pageFragment).presenter.section;
            }
        }
        return section != null ? section.sectionData.remoteid : super.getItemSource();
    }

    public void onPageboxClick(View v) {
        // Clicks are ignored while the manager reports movement or when no view is passed.
        if (!FlipboardManager.sharedInstance.isMoving() && v != null) {
            if (pageFragment instanceof SectionFragment) {
                ((SectionFragment) pageFragment).onPageboxClick(v);
            } else {
                ((SectionViewFragment) pageFragment).presenter.onPageboxClick(v);
            }
        }
    }

    public void onComposeClicked(View v) {
        Intent intent = new Intent(this, ComposeActivity.class);
        // The compose screen gets a section id extra only when a section is set.
        if (section != null) {
            intent.putExtra("extra_section_id", section.sectionData.remoteid);
        }
        startActivity(intent);
    }

    public void onAudioControlClicked(View v) {
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public final void onFeedItemChanged(FeedItem currentItem) {
        super.onFeedItemChanged(currentItem);
        if (pageFragment instanceof SectionFragment) {
            ((SectionFragment) pageFragment).showSectionCover();
            ((SectionFragment) pageFragment).flipViews.updateCurrentView();
        } else {
            SectionViewPresenter presenter = ((SectionViewFragment) pageFragment).presenter;
        }
    }

    public void onSectionButton(View v) {
        SocialHelper.openItemDetail((FeedItem) v.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pageFragment != null) {
            // Masking keeps the low 16 bits, so 0x10005 & 0xffff gives 5. The support
            // FragmentActivity packs a fragment index into the upper bits for requests started by
            // fragments, and the mask recovers the code the fragment used.
            pageFragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean handled = true;
        // Tablets open the separate search screen and report the request handled. Phones defer to
        // the superclass for non-magazine sections, and magazines report it handled without
        // searching.
        if (FlipboardApplication.instance.isTablet) {
            startActivity(new Intent(this, SearchTabletActivity.class));
        } else if (!section.isMagazine()) {
            // No search for magazines
            handled = super.onSearchRequested();
        }
        return handled;
    }

    public void onShareClicked(View v) {
        // Only a view tagged with a FeedItem opens the share sheet; any other tag is ignored.
        if (v.getTag() != null && v.getTag() instanceof FeedItem) {
            SocialHelper.showShareSheet(this, (FeedItem) v.getTag(), section, "layout");
        }
    }

    @Override
    public final FlippingBitmap getFlippingBitmap() {
        if (pageFragment instanceof SectionFragment) {
            SectionFragment sectionFragment = (SectionFragment) pageFragment;
            // A SectionFragment supplies page 0's bitmap only when its section has a cover and
            // page 0 is current; otherwise it returns null. Other fragment kinds defer to the
            // superclass.
            return sectionFragment.flipViews != null && sectionFragment.section.hasCover() &&
                    sectionFragment.flipViews.getCurrentViewIndex() == 0 ?
                    sectionFragment.flipViews.getPageBitmap(0) : null;
        }

        return super.getFlippingBitmap();
    }

    @Override
    public final String getCurrentScreenName() {
        return "section";
    }

    @Override
    public final List<FeedItem> getCurrentItemList() {
        // Null until a fragment exists.
        return pageFragment != null ? pageFragment.getFeedItems() : null;
    }

    @Override
    protected final void syncAccount() {
        super.syncAccount();
        if (pageFragment instanceof SectionFragment) {
            SectionFragment sectionFragment = (SectionFragment) pageFragment;

            // After an account sync, a section that has loaded an empty item list is refreshed; a
            // null anywhere in the chain skips the refresh.
            if (sectionFragment.flipViews != null &&
                    sectionFragment.section != null &&
                    sectionFragment.section.items != null &&
                    sectionFragment.section.items.isEmpty()) {
                sectionFragment.refreshSection();
            }
        }
    }
}
