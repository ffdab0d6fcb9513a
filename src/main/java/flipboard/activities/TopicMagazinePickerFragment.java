/*
 * Shows a topic (and optionally magazine) picker with live search, in one of two modes: in-app for
 * existing users, or during first launch. newInstance stores the mode and source in arguments,
 * which onCreate reads before onCreateView inflates the matching layout, binds views and wires
 * listeners. Selection changes flow through updateBottomBar into animateBottomBar. Search results
 * arrive through the SectionSearchBar observer methods and fill the PickerList's search rows, and
 * exitSearch merges picked search topics back into the main list. The Done listener turns the
 * selection into FirstRunSection objects and either subscribes them and finishes the activity, or
 * hands them to the first-launch flow. setResumed and setPaused log enter and exit events, gated
 * by hasSubmitted and exitedPicker.
 */
package flipboard.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import flipboard.abtest.testcase.FirstLaunchTest;
import flipboard.app.FlipboardApplication;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLToast;
import flipboard.gui.IconButton;
import flipboard.gui.SectionSearchBar;
import flipboard.gui.firstrun.PickerList;
import flipboard.gui.firstrun.TopicMagazinePickerCloud;
import flipboard.gui.firstrun.TopicMagazinePickerCloudTopicsSubscriber;
import flipboard.model.FirstRunSection;
import flipboard.model.Magazine;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.TopicInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.TOCBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Back presses go to exitSearch through handleBackPress. The search bar reports results, empty
 * searches and resets through the three observer callbacks.
 */
public class TopicMagazinePickerFragment extends FlipboardPageFragment implements FlipboardActivity
        .OnBackPressedListener, SectionSearchBar.SearchResultObserver {

    /**
     * These are filled by the generated view binder from the inflated layout and set to null again
     * when it unbinds.
     */
    TopicMagazinePickerCloud cloud;
    SectionSearchBar searchBar;
    ImageView exitSearchButton;
    View bottomBarContainer;
    TextView bottomTextView;
    IconButton bottomDoneButton;
    ProgressBar bottomProgressBar;

    /** Whether the picker is shown in-app rather than during first launch. */
    boolean inAppPicker;
    /**
     * The Done listener sets this to true. Each setResumed clears it. setPaused reads it for the
     * success field and to decide whether to set exitedPicker.
     */
    boolean hasSubmitted;
    /** Number of topics to be selected before "Done" can be pressed during first launch. */
    int minimumTopicCount;
    /**
     * Number of topics picked in in-app topic picker for which {@link User#subscribeSectionWithOptions(Section, boolean, boolean, String)}
     * is called.
     */
    int addedSectionCount;
    /**
     * Pixel height read by the view binder. The bottom bar is translated down by this amount when
     * hidden.
     */
    int bottomBarHeight;
    String navFrom;

    /**
     * While true, setResumed and setPaused log no enter or exit events. It turns true on a pause
     * after a submit, and back to false when the account-selection request returns without
     * RESULT_OK.
     */
    private boolean exitedPicker;

    /**
     * Copied into the cloud in onCreateView. It also decides whether the magazine-selector usage
     * events are logged.
     */
    private boolean showMagazines = false;
    /**
     * True from the first touch on an empty search bar until exitSearch. While it is true the
     * bottom bar stays hidden, and exitSearch returns false whenever it is false.
     */
    boolean searchActive = false;

    /**
     * onCreate reads these argument keys back, so both must stay in sync with the names used
     * there.
     */
    public static TopicMagazinePickerFragment newInstance(boolean inAppPicker, String navFrom) {
        TopicMagazinePickerFragment fragment = new TopicMagazinePickerFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString("argument_nav_from", navFrom);
        bundle.putBoolean("argument_is_inapp_picker", inAppPicker);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The mode-specific layout is inflated into the root, attached. Binding happens only after
        // both inflations, so views from either layout can be found.
        ViewGroup root = (ViewGroup) inflater.inflate(2130903463, container, false);
        inflater.inflate(inAppPicker ? 2130903461 : 2130903460, root);
        ButterKnife.bind(this, root);

        // The cloud is configured (flags, cleared topic info, a fresh PickerList) before any
        // topics are loaded into it.
        cloud.showMagazines = showMagazines;
        cloud.topicInfo = null;
        PickerList.TopMagazineRowDisplay topMagazineRowDisplay = showMagazines
                ? PickerList.TopMagazineRowDisplay.PUBLISHERS : PickerList.TopMagazineRowDisplay.HIDDEN;
        cloud.pickerList = new PickerList(cloud.getContext(), AndroidUtil.isTablet(), topMagazineRowDisplay);
        // Recommended topics are only requested in-app for users with an account
        if (inAppPicker && !FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
            // The request runs on the io scheduler and is abandoned after one second without a
            // result. Results are delivered on the main thread to a subscriber that fills the
            // cloud.
            Observable recommendedTopics = FlapClient.getNetwork().getRecommendedTopics(null, true, 400)
                    .subscribeOn(Schedulers.io())
                    .timeout(1L, TimeUnit.SECONDS)
                    .compose(BindTransformer.bindView(cloud))
                    .observeOn(AndroidSchedulers.mainThread());
            recommendedTopics.subscribe(new TopicMagazinePickerCloudTopicsSubscriber(cloud));
        } else {
            // In the other modes the cloud loads its own topic list.
            cloud.loadTopics();
        }

        bottomDoneButton.setOnClickListener(doneClickListener);
        // In-app the minimum is 0, so Done never needs a count. First launch takes the minimum
        // from the config settings. The first updateBottomBar call then sets the initial text and
        // bar position.
        minimumTopicCount = inAppPicker ? 0 : FlipboardManager.instance.getConfigSettings().MinimumTopicPickerCount;
        updateBottomBar();

        searchBar.setSearchResultObserver(this);
        // Touching an empty search bar enters search mode: the cloud contents are hidden, the exit
        // button is shown, and the bottom bar slides away because searchActive is now true. The
        // touch is then passed on to the search bar itself.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchBar.getText().length() == 0) {
                    cloud.hideAll();
                    exitSearchButton.setVisibility(View.VISIBLE);
                    searchActive = true;
                    animateBottomBar();
                }
                return searchBar.onTouch(view, motionEvent);
            }
        });

        // On ACTION_DOWN inside the cloud, search focus and the keyboard are dropped. Search mode
        // is left if the query is empty. Returning false lets the cloud still handle the touch.
        cloud.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    searchBar.clearFocus();
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                        if (searchBar.getText().length() == 0) {
                            exitSearch();
                        }
                    }
                }
              return false;
            }
        });

        // Closing the keyboard ends search only when the query is empty or only whitespace.
        searchBar.setKeyBoardCloseListener(new FLSearchEditText.OnKeyBoardCloseListener() {
            @Override
            public final void onKeyboardClosed() {
                if (searchBar.getText().toString().trim().length() == 0) {
                    exitSearch();
                }
            }
        });

        // Every selection change refreshes the bottom bar text, progress and visibility.
        cloud.setOnSelectedTopicsChangedListener(new TopicMagazinePickerCloud.OnSelectedTopicsChangedListener() {
            @Override
            public final void onSelectedTopicsChanged() {
                updateBottomBar();
            }
        });

        // The exit button always hides the keyboard and leaves search, whatever the query holds.
        exitSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                exitSearch();
            }
        });

        // Focus goes to the cloud so the search bar does not start focused.
        cloud.requestFocus();

        return root;
    }

    /**
     * The bottom-bar text depends on the selected-topic count. In-app there is one string for none
     * and a formatted count otherwise. In first launch there are fixed strings for 0 or 1, 2, 3
     * and 4, and the formatted count from 5 on.
     */
    final void updateBottomBar() {
        Resources resources = getResources();
        int selectedTopics = cloud.getSelectedTopics().size();
        String string;
        if (inAppPicker) {
            if (selectedTopics == 0) {
                string = resources.getString(2131427685);
            } else {
                string = Format.format(resources.getString(2131427698), selectedTopics);
            }
        } else {
            switch (selectedTopics) {
                case 0:
                case 1:
                    string = resources.getString(2131428303);
                    break;
                case 2:
                    string = resources.getString(2131428304);
                    break;
                case 3:
                    string = resources.getString(2131428305);
                    break;
                case 4:
                    string = resources.getString(2131428306);
                    break;
                default:
                    string = Format.format(resources.getString(2131427698), selectedTopics);
                    break;
            }
        }
        bottomTextView.setText(string);

        // In first launch the container is a ViewSwitcher. It shows child 0 until the selection
        // reaches minimumTopicCount, then child 1.
        if (!inAppPicker) {
            ((ViewSwitcher) bottomBarContainer).setDisplayedChild(selectedTopics >= minimumTopicCount ? 1 : 0);

            if (bottomProgressBar != null) {
                // Set bottom bar progress.
                int max = bottomProgressBar.getMax();
                // Progress is the selected share of the minimum. With max 100, minimum 4 and 2
                // selected this gives 100*2/4 = 50. It does not stop at max once the selection
                // passes the minimum. With a minimum of 0 the division is skipped and the bar is
                // set to full.
                if (minimumTopicCount > 0) {
                    max = (max * selectedTopics) / minimumTopicCount;
                }
                bottomProgressBar.setProgress(max);
            }
        }

        animateBottomBar();
    }

    /**
     * The bar shows only outside search, and in first launch only once at least one topic is
     * picked. Showing slides it to translationY 0 and makes it visible as the animation starts.
     * Hiding slides it down by bottomBarHeight and sets it GONE when it ends. Each call replaces
     * the animator's listener, so a later call overrides an earlier one.
     */
    final void animateBottomBar() {
        boolean showBottomBar = !searchActive && (inAppPicker || cloud.getSelectedTopics().size() > 0);
        if (showBottomBar) {
            bottomBarContainer.animate().translationY(0)
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bottomBarContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            bottomBarContainer.animate().translationY(bottomBarHeight)
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomBarContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public final void onStart() {
        // Registers for back presses while the activity is present; onStop() removes the same listener.
        super.onStart();

        FlipboardActivity flipboardActivity = (FlipboardActivity) getActivity();
        if (flipboardActivity != null) {
            flipboardActivity.addOnBackPressedListener(this);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The window pans rather than resizes for the keyboard, and the keyboard starts hidden.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments come from newInstance. They must be read here because onCreateView uses
        // inAppPicker.
        Bundle arguments = this.getArguments();
        navFrom = arguments.getString("argument_nav_from");
        inAppPicker = arguments.getBoolean("argument_is_inapp_picker");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1337 is the request code the Done listener passes to account selection. On RESULT_OK
        // with an account, the first-launch flow is started through the manager's post. Any other
        // result clears exitedPicker so usage events are logged again.
        if (requestCode == 1337) {
            if (resultCode == Activity.RESULT_OK) {
                boolean loggedIn = !FlipboardManager.instance.currentUser.hasNoFlipboardAccount();
                if (loggedIn) {
                    FlipboardManager.instance.post(new Runnable() {
                        @Override
                        public void run() {
                            TOCBuilder.startFirstLaunch((FlipboardActivity) getActivity());
                        }
                    });
                }
            } else {
                exitedPicker = false;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false without side effects when the view is gone or search is inactive, which lets
     * back presses fall through. Otherwise the query is cleared, the original list is restored,
     * and the bottom bar is re-evaluated.
     */
    public final boolean exitSearch() {
        if (cloud == null || !searchActive) { return false; }

        searchBar.setText("");
        PickerList pickerList = cloud.pickerList;
        if (!pickerList.selectedSearchTopics.isEmpty()) {
            // Move the topics picked from search results to the front of the original list
            for (TopicInfo topic : pickerList.selectedSearchTopics) {
                pickerList.searchSelectedIds.add(topic.remoteid);
                String remoteid = topic.remoteid;
                if (remoteid != null) {
                    Iterator<TopicInfo> iterator = pickerList.topics.iterator();
                    while (iterator.hasNext()) {
                        if (remoteid.equals(iterator.next().remoteid)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            pickerList.topics.addAll(0, pickerList.selectedSearchTopics);
            // All rows are rebuilt in display order: headers, then top-magazine rows, then topic
            // rows.
            pickerList.topicRows.clear();
            pickerList.rows.clear();
            pickerList.addHeaderRows();
            pickerList.addTopMagazineRows();
            List remainingTopics = new ArrayList<>(pickerList.topics);
            // The loop ends only when remainingTopics is empty. It runs on a copy so the rebuilt
            // pickerList.topics is kept.
            while (!remainingTopics.isEmpty()) {
                PickerList.TopicRow row = new PickerList.TopicRow();
                pickerList.fillRow(row, remainingTopics);
                pickerList.topicRows.add(row);
                pickerList.rows.add(row);
            }
            pickerList.selectedSearchTopics.clear();
        }
        pickerList.searchResultRows.clear();
        pickerList.setDisplayState(PickerList.DisplayState.ORIGINAL_LIST);
        exitSearchButton.setVisibility(View.GONE);
        searchActive = false;

        animateBottomBar();

        return true;
    }

    /**
     * timeInterval is the search start time, in milliseconds, so the difference is the time spent.
     * numberCategories counts items in the "topic" categories, and numberResults counts
     * categories. For example, a topic category with 3 items plus a magazine category with 2 gives
     * 3 and 2. Only topic items become TopicInfo entries.
     */
    @Override
    public final void onSearchResults(List<SearchResultCategory> searchResultItems, long timeInterval) {
        long timeSpent = System.currentTimeMillis() - timeInterval;
        int numberCategories = 0;
        int numberResults = searchResultItems.size();
        ArrayList<TopicInfo> topicInfos = new ArrayList<>();
        for (SearchResultCategory searchResultCategory: searchResultItems) {
            if (searchResultCategory.category.equalsIgnoreCase("topic")) {
                numberCategories += searchResultCategory.searchResultItems.size();
                for (SearchResultItem item : searchResultCategory.searchResultItems) {
                    TopicInfo topicInfo = new TopicInfo();
                    topicInfo.feedType = "topic";
                    topicInfo.remoteid = (String) item.remoteid;
                    topicInfo.title = item.title;
                    topicInfos.add(topicInfo);
                }
            }
        }
        boolean containsTopResult = false;
        if (!searchResultItems.isEmpty()) {
            // The top-result flag comes from the first category's name alone.
            containsTopResult = searchResultItems.get(0).category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT);
        }
        logInitialSearch(timeSpent, searchBar.getText().toString(), numberCategories, containsTopResult, numberResults,
                         true);
        final List<TopicInfo> finalTopicInfos = topicInfos;
        // Row updates happen on the main thread. Results that are already selected are marked so
        // they show as selected, then the search rows are rebuilt and the list switches to search
        // results.
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PickerList pickerList = cloud.pickerList;
                // Row filling runs on a copy, so finalTopicInfos is left unchanged.
                List<TopicInfo> results = new ArrayList<>(finalTopicInfos);
                for (TopicInfo topicInfo : results) {
                    if (pickerList.selectedTopics.containsKey(topicInfo.remoteid)) {
                        topicInfo.isSelected = true;
                    }
                }
                pickerList.searchResultRows.clear();
                while (!results.isEmpty()) {
                    PickerList.TopicRow row = new PickerList.TopicRow();
                    pickerList.fillRow(row, results);
                    pickerList.searchResultRows.add(row);
                }
                pickerList.setDisplayState(PickerList.DisplayState.SEARCH_RESULTS);
            }
        });
    }

    @Override
    public final void onSearchEmpty(long timeInterval) {
        // An empty search is logged as a failure, with zero items and categories.
        long timeSpent = System.currentTimeMillis() - timeInterval;
        logInitialSearch(timeSpent, searchBar.getText().toString(), 0, false, 0, false);
    }

    /**
     * Clearing the search input hides the cloud contents, on the main thread.
     */
    @Override
    public final void resetTopics() {
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                cloud.hideAll();
            }
        });
    }

    @Override
    public final boolean handleBackPress() {
        // The back press is consumed only when search was active and has now been closed.
        return exitSearch();
    }

    @Override
    public final void setResumed(boolean resumed) {
        super.setResumed(resumed);

        hasSubmitted = false;
        if (!exitedPicker) {
            UsageEvent.MethodEventData methodEventData;
            if (inAppPicker) {
                methodEventData = UsageEvent.MethodEventData.existing_user;
            } else {
                methodEventData = UsageEvent.MethodEventData.new_user;
            }
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "category_selector")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.method, methodEventData)
                    .submit();
            if (showMagazines) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "magazine_selector")
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.method, methodEventData)
                        .submit();
            }
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        // The keyboard is hidden and search is closed before the exit events are logged. The topic
        // event records selected, shown and search-selected counts. The magazine event records
        // selected and shown magazines. Both record success from hasSubmitted.
        super.setPaused(paused);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        exitSearch();

        if (!exitedPicker) {
            UsageEvent.MethodEventData methodEventData;
            if (inAppPicker) {
                methodEventData = UsageEvent.MethodEventData.existing_user;
            } else {
                methodEventData = UsageEvent.MethodEventData.new_user;
            }
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "category_selector")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.method, methodEventData)
                    .set(UsageEvent.CommonEventData.tap_count, cloud.getSelectedTopics().size())
                    .set(UsageEvent.CommonEventData.number_items, cloud.getShownTopicsCount())
                    .set(UsageEvent.CommonEventData.view_count, cloud.getSearchResultsSelectedCount())
                    .set(UsageEvent.CommonEventData.success, hasSubmitted ? 1 : 0)
                    .submit();
            if (showMagazines) {
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "magazine_selector")
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.method, methodEventData)
                        .set(UsageEvent.CommonEventData.tap_count, cloud.getSelectedMagazines().size())
                        .set(UsageEvent.CommonEventData.number_items, cloud.getShownMagazinesCount())
                        .set(UsageEvent.CommonEventData.success, hasSubmitted ? 1 : 0)
                        .submit();
            }
        }
        // After a submit, later resume and pause cycles log nothing until onActivityResult resets
        // the flag.
        if (hasSubmitted) {
            exitedPicker = true;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        FlipboardActivity flipboardActivity = (FlipboardActivity) getActivity();
        if (flipboardActivity != null) {
            flipboardActivity.removeOnBackPressedListener(this);
        }
    }

    /**
     * The search term and timing are always logged with nav_from set to "topic_picker". The
     * topic-item count goes to number_items and the category count goes to number_categories.
     */
    private static void logInitialSearch(long timeSpent, String searchTerm, int numberCategories, boolean
            containsTopResult, int numberResults, boolean success) {
        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.number_items, numberCategories)
                .set(UsageEvent.CommonEventData.item_type, "initial_search")
                .set(UsageEvent.CommonEventData.nav_from, "topic_picker")
                .set(UsageEvent.CommonEventData.success, success ? 1 : 0)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.search_term, searchTerm)
                .set("top_result_offered", containsTopResult ? 1 : 0)
                .set("number_categories", numberResults)
                .submit();
    }

    /**
     * Only the topic count is checked against the minimum. For example, with a minimum of 3 and 1
     * selected, 2 more are needed and the formatted plural message is shown. Exactly 1 missing
     * uses the singular message. In-app the minimum is 0, so this branch does nothing there.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Collection<TopicInfo> topics = cloud.getSelectedTopics().values();
            final Collection<Magazine> magazines = cloud.getSelectedMagazines().values();
            int selectedCount = topics.size();
            int needToPickCount = minimumTopicCount - selectedCount;
            if (needToPickCount > 0) {
                if (!inAppPicker) {
                    String message;
                    if (needToPickCount == 1) {
                        message = getResources().getString(2131428314);
                    } else {
                        message = Format.format(getResources().getString(2131428315), needToPickCount);
                    }
                    FLToast.showMessage((FlipboardActivity) getActivity(), message);
                }
            } else {
                hasSubmitted = true;
                // A pendingTextId of 0 means no progress dialog: in-app always shows one, and
                // first launch shows one only with the pending flag.
                int pendingTextId = 0;
                if (inAppPicker) {
                    pendingTextId = 2131428316;
                } else if (FlipboardManager.instance.hasPendingFlag) {
                    pendingTextId = 2131427496;
                }
                if (pendingTextId != 0) {
                    ((FlipboardActivity) getActivity()).newProgressDialogParams().setMessage(pendingTextId).show();
                }
                // The set's iteration order is not kept, so the position string carries the order:
                // topics first, then magazines. For example, 2 topics and 1 magazine get positions
                // "0", "1" and "2".
                final Set<FirstRunSection> sections = new HashSet<FirstRunSection>();
                int i = 0;
                for(TopicInfo topic : topics) {
                    FirstRunSection section = new FirstRunSection();
                    section.title = topic.title;
                    section.remoteid = topic.remoteid;
                    section.position = String.valueOf(i);
                    section.feedType = topic.feedType;
                    sections.add(section);
                    i++;
                }
                for(Magazine magazine: magazines) {
                    FirstRunSection section = new FirstRunSection();
                    section.title = magazine.title;
                    section.remoteid = magazine.remoteid;
                    section.position = String.valueOf(i);
                    section.feedType = "magazine";
                    sections.add(section);
                    i++;
                }

                if (inAppPicker) {
                    // In-app, each section is subscribed on the io thread. The flag argument is
                    // true when addedSectionCount equals sections.size() - 1; counting up from 0,
                    // that is the last section. When the work completes, the activity finishes on
                    // the main thread, if it is still attached.
                    Observable.from(new User[]{FlipboardManager.instance.currentUser})
                            .subscribeOn(Schedulers.io())
                            .doOnNext(new Action1<User>() {
                                @Override
                                public final void call(User user) {
                                    for (FirstRunSection section : sections) {
                                        user.subscribeSectionWithOptions(new Section(section, section.title), true,
                                                addedSectionCount == sections.size() - 1, "topic_picker");
                                        addedSectionCount++;
                                    }
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(new Action0() {
                                @Override
                                public final void call() {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            }).subscribe();
                } else {
                    // In first launch, the sections are stored on the manager for the next step. A
                    // date dialog is shown if the build-date check fails. The first-launch flow
                    // starts directly when the pending flag or the sign-up-first test is set.
                    // Otherwise account selection opens and its result returns to onActivityResult
                    // under 1337.
                    FlipboardManager.instance.firstRunSections = sections;
                    if (!FlipboardApplication.instance.isAfterBuildDate()) {
                        FirstLaunchHelper.showDateDialog((FlipboardActivity) TopicMagazinePickerFragment
                                .this.getActivity());
                    } else if (FlipboardManager.instance.hasPendingFlag || FirstLaunchTest.isSignUpBeforePickingTopics())
                    {
                        TOCBuilder.startFirstLaunch((FlipboardActivity) getActivity());
                    } else {
                        ActivityUtil.startAccountSelectionForResult(getActivity(), false, true, navFrom, 1337);
                    }

                }
            }
        }
    };
}
