/*
 * Decides whether to show the contributor education bottom sheet, and shows it.
 * shouldShowContributeEducation checks settings and the current user. showContributeEducation
 * waits one second, then on the main thread inflates a four-page pager into the activity's bottom
 * sheet. It logs a display event the first time each page is selected, dims the content until the
 * sheet is hidden and records has_seen_contributor_education. That flag keeps the check false
 * afterwards unless the always-show preference is set.
 */
package flipboard.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.PagerIndicatorStrip;
import flipboard.gui.hints.ContributeEducationPagerAdapter;
import flipboard.model.UserStatistics;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.usage.UsageEvent;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class EducationUtil {
    /**
     * The always-show preference wins over every other rule, even on China builds. Otherwise all
     * of these must hold: phone mode, a Flipboard account, education not yet seen, loaded
     * statistics with no contributions, and more than one launch. For example, a user meeting the
     * rest gets false at launch count 1 and true at launch count 2.
     */
    public static boolean shouldShowContributeEducation() {
        boolean shouldShow = FlipboardManager.sharedInstance.settingsPrefs.getBoolean("pref_key_always_show_education_screen", false);
        if (shouldShow) {
            return true;
        }

        if (FlipboardManager.isChinaBuild) {
            return false;
        }

        boolean hasSeenEducation = FlipboardManager.sharedInstance.settingsPrefs.getBoolean("has_seen_contributor_education", false);
        shouldShow = FlipboardApplication.instance.isPhoneMode()
                && !FlipboardManager.sharedInstance.currentUser.hasNoFlipboardAccount()
                && !hasSeenEducation;
        if (shouldShow) {
            // Show only to users who haven't contributed to a magazine yet, and only after the app
            // has been launched more than once.
            User user = FlipboardManager.sharedInstance.currentUser;
            // Missing user state or statistics gives null, which makes the result false.
            UserStatistics userStatistics = user.userState != null ? user.userState.statistics : null;
            shouldShow = userStatistics != null && userStatistics.contributed_magazine_count <= 0
                    && userStatistics.magazine_contributor_count <= 0;
            shouldShow = shouldShow && FlipboardApplication.getLaunchCount() > 1;
        }
        return shouldShow;
    }

    public static void showContributeEducation(final FlipboardActivity activity) {
        // The sheet appears one second after the call and is built on the main thread, since views
        // must be created there.
        Observable.timer(1, TimeUnit.SECONDS)
                .compose(BindTransformer.bindActivity(activity))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Passing the bottom sheet as parent with attach set to false gives the
                        // root that parent's layout params without adding it; showWithSheetView
                        // adds it below.
                        final View rootView = activity.getLayoutInflater().inflate(R.layout.contributor_education_sheet, activity.bottomSheet, false);
                        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.contributor_education_pager);
                        viewPager.setAdapter(new ContributeEducationPagerAdapter(activity));
                        viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.half_card_max_height)));
                        final PagerIndicatorStrip indicatorStrip = (PagerIndicatorStrip) rootView.findViewById(R.id.contributor_education_pager_indicator);
                        // The strip and the pageShown array both assume the adapter's four pages;
                        // a position of four or more would fall outside the array.
                        indicatorStrip.setIndicatorCount(4);
                        final boolean[] pageShown = new boolean[4];
                        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                            @Override public void onPageScrollStateChanged(int position) { }
                            @Override public void onPageScrolled(int position, float v, int positionOffsetPixels) { }

                            @Override
                            public void onPageSelected(int position) {
                                indicatorStrip.setSelectedIndex(position);

                                // Each page is logged once per showing: swiping through pages 0,
                                // 1, 0, 2 logs pages 0, 1 and 2.
                                if (!pageShown[position]) {
                                    pageShown[position] = true;
                                    UsageEvent ue = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
                                    ue.set(UsageEvent.CommonEventData.type, "group_edu");
                                    ue.set(UsageEvent.CommonEventData.page_num, position);
                                    ue.submit();
                                }
                            }
                        };
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        // The first page is displayed without a page change event, so it is
                        // selected and logged by hand.
                        pageChangeListener.onPageSelected(0);

                        activity.bottomSheet.setPeekSheetTranslation(0);
                        activity.bottomSheet.showWithSheetView(rootView);
                        // Dim the content behind the bottom sheet until it is hidden.
                        final Drawable background = activity.getContentRootView().getBackground();
                        Drawable colorDrawable = new ColorDrawable(activity.getResources().getColor(R.color.translucent_50_black));
                        activity.getContentRootView().setBackgroundDrawable(colorDrawable);
                        activity.bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                            @Override
                            public void onSheetStateChanged(BottomSheetLayout.State state) {
                                if (state == BottomSheetLayout.State.HIDDEN) {
                                    activity.getContentRootView().setBackgroundDrawable(background);
                                    // Removing itself makes the restore run only on the first
                                    // hide.
                                    activity.bottomSheet.removeOnSheetStateChangeListener(this);
                                }
                            }
                        });

                        // apply writes asynchronously; from now on shouldShowContributeEducation
                        // returns false unless the always-show preference is set.
                        FlipboardManager.sharedInstance.settingsPrefs.edit().putBoolean("has_seen_contributor_education", true).apply();
                    }
                })
                .subscribe();
    }
}
