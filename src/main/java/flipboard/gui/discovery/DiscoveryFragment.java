/*
 * Shows the search tab: a list built from the watched content guide file, plus a search box that
 * opens SearchActivity. onCreateView binds the views, sets up the adapter and subscribes to the
 * file's current contents and its later updates. Each update is parsed, split into featured and
 * regular folders and flattened into a mixed item list (carousel card, headers, section items,
 * folders, topic picker section) that replaces the adapter's items. setResumed and setPaused share
 * pendingHintRunnable and the adapter's spotlight view: resume starts the spotlight and schedules
 * a hint, pause cancels the hint and pauses the spotlight. startSearch hides the search box, and
 * onActivityResult shows it again for request code 1.
 */
package flipboard.gui.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.R;
import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.gui.FLPopoverWindow;
import flipboard.gui.FLTextView;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.GuideSwitch;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.RemoteWatchedFileContentsFunc;
import flipboard.service.RemoteWatchedFileReadableFilter;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** Search tab fragment listing the content guide. */
public class DiscoveryFragment extends FlipboardPageFragment implements AdapterView.OnItemClickListener {
    /**
     * Fixed when the class loads; when true, "simplifiedui" folders join the featured list and the
     * regular folders are left out of the list entirely.
     */
    static final boolean simplifiedUiEnabled = !FlipboardManager.isChinaBuild;

    ListView searchList;
    ContentDrawerListItemAdapter adapter;
    /**
     * Set by setResumed and removed from the manager's queue in setPaused, so the delayed hint
     * does not show after the tab is paused; only the most recent runnable is held here.
     */
    Runnable pendingHintRunnable;
    FLTextView searchBox;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903227, null);
        // Must run before searchList and searchBox are used below, since they stay null until
        // bound.
        ButterKnife.bind(this, view);
        // Returning true consumes every touch the child views leave unhandled, so it does not pass
        // on to views behind this one or to its parent.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        adapter = new ContentDrawerListItemAdapter((FlipboardActivity) getActivity());
        searchList.setAdapter(adapter);

        searchList.setOnItemClickListener(this);

        RemoteWatchedFile contentGuideFile = FlipboardManager.sharedInstance.getWatchedFile("contentGuide.json");
        // The first source emits the file's current contents only if the readable filter passes;
        // contentGuideFile.updates adds later changes. Because observeOn comes before the map and
        // filter steps, the JSON parsing and list building below run on the main thread, not on
        // the io scheduler.
        Observable<List<Object>> listObservable = Observable.merge(Observable.just(contentGuideFile)
                        .map(new RemoteWatchedFileContentsFunc(contentGuideFile))
                        .filter(new RemoteWatchedFileReadableFilter(contentGuideFile)),
                contentGuideFile.updates)
                .compose(BindTransformer.bindFragment(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Object, ConfigContentGuide>() {
                    @Override
                    public ConfigContentGuide call(Object o) {
                        // Both merged sources must emit a Pair whose second element is the raw
                        // file bytes; any other shape fails the cast and ends in onError.
                        byte[] bytes = (byte[]) ((Pair) o).second;
                        return JsonSerializationWrapper.fromJson(bytes, ConfigContentGuide.class);
                    }
                })
                .filter(new Func1<ConfigContentGuide, Boolean>() {
                    @Override
                    public Boolean call(ConfigContentGuide configContentGuide) {
                        // Null parse results and guides without sections are dropped, so the
                        // adapter keeps whatever list it already shows.
                        return configContentGuide != null && configContentGuide.sections != null;
                    }
                })
                .map(new Func1<ConfigContentGuide, List<Object>>() {
                    @Override
                    public List<Object> call(ConfigContentGuide contentGuide) {
                        List<ConfigFolder> folders = contentGuide.sections;
                        // Runs on every emission, so the manager's current editions follow each
                        // update of the guide.
                        FlipboardManager.sharedInstance.setCurrentEditions(contentGuide.editions);

                        // Split featured groups from the regular category folders
                        List<ConfigFolder> featuredGroups = new ArrayList<>();
                        List<ConfigFolder> regularGroups = new ArrayList<>();
                        boolean spotlightEnabled = false;
                        // Featured order follows the guide's folder order; "simplifiedui" folders
                        // are dropped, not moved to regular, when simplifiedUiEnabled is false.
                        for (ConfigFolder folder : folders) {
                            if (folder.isGroup("exploreSpotlight")) {
                                featuredGroups.add(folder);
                                spotlightEnabled = true;
                            } else if (folder.isGroup("new")) {
                                featuredGroups.add(folder);
                            } else if (folder.isGroup("simplifiedui")) {
                                if (simplifiedUiEnabled) {
                                    featuredGroups.add(folder);
                                }
                            } else {
                                regularGroups.add(folder);
                            }
                        }
                        List<Object> listItems = new ArrayList<Object>();
                        // Starting at true skips the guide switcher entirely; otherwise the first
                        // featured folder that is not the spotlight gets the switcher header and
                        // the rest get plain headers.
                        boolean addedGuideSwitcher = FlipboardManager.isChinaBuild;
                        for (ConfigFolder folder : featuredGroups) {
                            if (folder.groupid.equals("exploreSpotlight")) {
                                // Spotlight carousel always goes on top
                                CarouselCard card = new CarouselCard();
                                card.sections = folder.sections;
                                // Inserting at index 0 keeps the carousel first whatever its place
                                // in the guide. Example: featured [new, exploreSpotlight] gives
                                // [card, header(new), new's items].
                                listItems.add(0, card);
                                continue;
                            }

                            if (!addedGuideSwitcher) {
                                GuideSwitch guideSwitch = new GuideSwitch();
                                listItems.add(new ContentDrawerListItemHeaderWithGuideSwitcher(folder.title, guideSwitch));
                                addedGuideSwitcher = true;
                            } else {
                                listItems.add(new ContentDrawerListItemHeader(folder.title, null));
                            }
                            for (ConfigSection section : folder.sections) {
                                // Clears subheads on the parsed sections themselves before they
                                // are turned into list items.
                                section.subhead = null;
                            }
                            listItems.addAll(ContentDrawerHandler.toListItems(folder.sections));
                        }
                        if (!simplifiedUiEnabled) {
                            if (!regularGroups.isEmpty()) {
                                listItems.add(new ContentDrawerListItemHeader(DiscoveryFragment.this.getString(2131427543), null));
                                // Regular folders go in as ConfigFolder objects, the only item
                                // type onItemClick reacts to.
                                listItems.addAll(regularGroups);
                            }
                        }

                        // Width is fixed at 796 and the height depends on spotlightEnabled.
                        // Example with a spotlight: [card, ..., picker] at height 200; without:
                        // [picker, header, ...] at height 325.
                        if (FlipboardManager.sharedInstance.isTopicLocaleSupported()) {
                            ConfigSection topicPickerSection = new ConfigSection();
                            topicPickerSection.remoteid = "synthetic/topicPicker";
                            topicPickerSection.brick = new ConfigBrick();
                            topicPickerSection.brick.largeURL = FlipboardManager.sharedInstance.getConfigSettings().SearchTabTopicPickerBackgroundImageURLString;
                            topicPickerSection.brick.width = 796;
                            if (spotlightEnabled) {
                                // Show at the bottom, below the spotlight
                                topicPickerSection.brick.height = 200;
                                listItems.add(topicPickerSection);
                            } else {
                                // Without a spotlight it goes on top and gets more height
                                topicPickerSection.brick.height = 325;
                                listItems.add(0, topicPickerSection);
                            }
                        }

                        return listItems;
                    }
                });
        listObservable.subscribe(new SubscriberAdapter<List<Object>>() {
            @Override
            public void onNext(List<Object> items) {
                // Each emission replaces the whole item list, so the adapter shows only the latest
                // guide.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            // Errors are ignored
            @Override
            public void onError(Throwable e) {
            }
        });

        Drawable searchIcon = ResourcesCompat.getDrawable(getResources(), 2130838058, null);
        searchIcon.setColorFilter(ColorFilterUtil.createColorFilter(getContext(), 2131820802));
        // setCompoundDrawables does not size the drawable itself, so the bounds must be set first
        // or the icon would not draw.
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        searchBox.setCompoundDrawables(searchIcon, null, null, null);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(null);
            }
        });
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("key_search_text")) {
            startSearch(intent.getStringExtra("key_search_text"));

            // Removing the extra stops a later onCreateView with the same activity intent from
            // starting the same search again.
            intent.removeExtra("key_search_text");
        }
        return view;
    }

    @Override
    public final void setResumed(boolean resume) {
        super.setResumed(resume);

        // Report that we entered the search tab.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();

        if (adapter.spotlightView != null) {
            // Paired with the pause call in setPaused.
            adapter.spotlightView.resume(2000L);
        }

        SharedPreferences pref = FlipboardManager.sharedInstance.settingsPrefs;
        // A missing key counts as true, so the flag is switched off on the first resume and stays
        // off.
        if (pref.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }

        HintManager manager = HintManager.getInstance();
        // Checked here to avoid scheduling at all, and again inside the runnable since the hint
        // state or visibility may change during the delay.
        boolean showHint = !manager.hintState.isHintAlreadyShown("explore_spotlight");
        if (showHint) {
            pendingHintRunnable = new Runnable() {
                @Override
                public void run() {
                    // Both the fragment's visibility and a non-null spotlight view are needed,
                    // because the popover is anchored to the spotlight.
                    if (DiscoveryFragment.this.userVisible) {
                        HintManager manager = HintManager.getInstance();
                        View anchorView = adapter.spotlightView;
                        if (anchorView != null && !manager.hintState.isHintAlreadyShown("explore_spotlight")) {
                            Context context = anchorView.getContext();
                            TextView text = (TextView) LayoutInflater.from(context).inflate(2130903232, null);
                            text.setText(2131427590);
                            FLPopoverWindow window = new FLPopoverWindow(context, anchorView, text);
                            window.orientation = 0;
                            window.setTriangleSize(context.getResources().getDimensionPixelSize(2131689560),
                                    context.getResources().getDimensionPixelSize(2131689561));

                            int arrowColor = ResourcesCompat.getColor(context.getResources(), R.color.brand_red, null);
                            window.setArrowOffsets(arrowColor, arrowColor, arrowColor);

                            window.show();
                            // Marking after show makes both checks skip the hint on every later
                            // resume.
                            manager.markHintShown("explore_spotlight");
                        }
                    }
                }
            };
            // The hint appears 500 ms after resume unless setPaused removes it first.
            FlipboardManager.sharedInstance.postDelayed(pendingHintRunnable, 500L);
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        super.setPaused(paused);

        // Remove pending hint runnables
        if (pendingHintRunnable != null) {
            FlipboardManager.sharedInstance.removeCallbacks(pendingHintRunnable);
        }

        if (adapter.spotlightView != null) {
            adapter.spotlightView.pause();
        }
    }

    /**
     * A null or empty query opens the search screen with no initial text.
     */
    public final void startSearch(String query) {
        Intent intent = new Intent((FlipboardActivity) getActivity(), SearchActivity.class);
        if (query != null && !query.isEmpty()) {
            intent.putExtra("key_search_text", query);
        }
        // Request code 1 is the value onActivityResult checks to show the search box again.
        startActivityForResult(intent, 1);
        ((FlipboardActivity) getActivity()).overridePendingTransition(0, 0);
        searchBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onDestroy() {
        Log.mainLog.warn("DiscoveryFragment being destroyed");
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, cancel included, brings the box back as long as the request code is 1.
        if (requestCode == 1) {
            searchBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Only regular folder items open a content drawer; headers, sections and cards do nothing
        // here.
        if (item instanceof ConfigFolder) {
            ConfigFolder folder = (ConfigFolder) item;
            ContentDrawerActivity.open(getActivity(), folder.remoteid);
        }
    }
}
