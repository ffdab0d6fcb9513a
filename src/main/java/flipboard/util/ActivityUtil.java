/*
 * Builds Intents for app screens and starts them: articles, ads, videos, sections, magazines, user
 * lists, settings, search, account selection and the home tabs. Many screens share
 * GenericFragmentActivity.createIntent, which takes a title, a numeric fragment type and a
 * nav-from string; others target a concrete activity and carry string-keyed extras. Phone and
 * tablet checks (isPhoneMode, isTablet) choose between MainActivity tabs and TOCActivity together
 * with ContentDrawerTabletActivity. Before a section intent starts, the section openers register a
 * Section with the current user when findSection returns null. Article openers call markItemRead
 * before starting, which also records the open for usage tracking.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import flipboard.FlavorModule;
import flipboard.activities.AccountSelectionActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.CreateMagazineActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.MainActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.gui.section.ProfileFragmentScrolling;
import flipboard.gui.section.UserListFragment;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.usage.UsageTracker;

public class ActivityUtil {

	public static void openUserActivity(Context context, String userId, String navFrom) {
		// Uses fragment type 5 with the title_activity string; the user id travels as
		// extra_user_id.
		Intent intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.title_activity), 5, navFrom);
		intent.putExtra("extra_user_id", userId);
		context.startActivity(intent);
	}

	/**
	 * Open comments activity
	 */
	public static void openSocialCard(Activity activity, Section section, FeedItem socialCard, String detailPageNavFrom, boolean openCommentDialog, boolean couldShowFollowDialog, String userIdHasLiked) {
		// show_keyboard is always set. from_user is added only when non-null, and show_preview
		// only when true. overridePendingTransition(0, 0) turns off the transition animation for
		// this start.
		Intent intent = CommentsActivity.createIntent(activity, section, socialCard, detailPageNavFrom);
		intent.putExtra("show_keyboard", openCommentDialog);
		if (userIdHasLiked != null) {
			intent.putExtra("from_user", userIdHasLiked);
		}
		if (couldShowFollowDialog) {
			intent.putExtra("show_preview", couldShowFollowDialog);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	public static Intent createDetailIntent(Context context, String commentId, String sectionId, boolean stayOnRotation, boolean openedFromSectionFragment, String navFrom) {
		// stayOnRotation selects DetailActivityStayOnRotation over DetailActivity. A null or empty
		// section id, item id or navFrom leaves out its extra, while
		// extra_opened_from_section_fragment is always written.
		Intent intent = new Intent(context, stayOnRotation ? DetailActivityStayOnRotation.class : DetailActivity.class);
		if (!TextUtils.isEmpty(sectionId)) {
			intent.putExtra("sid", sectionId);
		}
		if (!TextUtils.isEmpty(commentId)) {
			intent.putExtra("extra_current_item", commentId);
		}
		intent.putExtra("extra_opened_from_section_fragment", openedFromSectionFragment);
		if (!TextUtils.isEmpty(navFrom)) {
			intent.putExtra("flipboard_nav_from", navFrom);
		}
		return intent;
	}

	public static boolean isItemAccessible(Context context, FeedItem item) {
		// Items that are not flipmag items are always accessible. Flipmag items are accessible
		// only when MeteringHelper reports AccessType NONE.
		if (!item.isFlipmagItem()) {
			return true;
		} else {
			MeteringHelper.AccessType type = MeteringHelper.getAccessType(context, item);
			return type == MeteringHelper.AccessType.NONE;
		}
	}

	public static void openArticle(Context context, FeedItem item, Section section, String navFrom) {
		// Accessible items open in the stay-on-rotation detail activity and metered ones in
		// DetailActivity. The item is marked read before the activity starts.
		boolean canDisplayInternally = isItemAccessible(context, item);
		Intent intent = createDetailIntent(context, item.id, section.sectionData.remoteid, canDisplayInternally, false, navFrom);
		markItemRead(item, section);
		context.startActivity(intent);
	}

	public static void openAdvertisement(Context context, String adLink, Ad ad, Section section) {
		// Ads always use the stay-on-rotation variant with no item id and nav-from
		// "advertisement". The ad id, the ad type from UsageHelper and the link are added as
		// extras.
		Intent intent = createDetailIntent(context, null, section.sectionData.remoteid, true, false, "advertisement");
		intent.putExtra("extra_referring_ad_id", ad.ad_id);
		intent.putExtra("extra_referring_ad_type", UsageHelper.getAdType(ad));
		intent.putExtra("detail_open_url", adLink);
		context.startActivity(intent);
	}

	public static void startArticleForResult(Activity activity, FeedItem item, Section section, Intent intent, int requestCode) {
		startArticleForResultWithOptions(activity, item, section, intent, requestCode, null);
	}

	public static void startArticleForResultWithOptions(Activity activity, FeedItem item, Section section, Intent intent, int requestCode, Bundle options) {
		markItemRead(item, section);
		// The startActivityForResult overload that takes an options Bundle exists only from API 16
		// (JELLY_BEAN); on older devices the options are dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			activity.startActivityForResult(intent, requestCode, options);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openSocialItem(Activity activity, FeedItem socialItem) {
		Intent intent;
		// Section items with at least one section link open their first link. Videos play through
		// VideoUtil. Anything else becomes a Section built from the item, registered as pending
		// when the user lacks it, then opened in DetailActivity with nav-from "social_card".
		if (socialItem.isSection() && socialItem.sectionLinks != null && socialItem.sectionLinks.size() > 0) {
			openSectionLink(activity, socialItem.sectionLinks.get(0), "social_card");
		} else if (socialItem.isVideo()) {
			VideoUtil.playVideo(activity, socialItem, true);
		} else {
			Section section = new Section(socialItem);
			if (FlipboardManager.sharedInstance.currentUser.findSection(section.sectionData.remoteid) == null) {
				FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
			}
			intent = createDetailIntent(activity, socialItem.id, section.sectionData.remoteid, false, false, "social_card");
			activity.startActivity(intent);
		}
	}

	public static void openVideo(Context context, FeedItem item, Section section, String navFrom, FeedItem videoItem) {
		Uri uri = new Uri.Builder()
				.scheme("flvideo")
				.authority(videoItem.h264URL != null ? "h264" : "video")
				.appendQueryParameter("url", videoItem.h264URL != null ? videoItem.h264URL : videoItem.sourceURL).build();
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra("uri", uri);
		intent.putExtra("sid", section.sectionData.remoteid);
		if (item.getArticleUrl() != null) {
			intent.putExtra("article_url", item.getArticleUrl());
		}
		intent.putExtra("flipboard_nav_from", navFrom);
		context.startActivity(intent);
	}

	/**
	 * Mark feedItem as read and update usage tracking
	 */
	private static void markItemRead(FeedItem item, Section section) {
		// The source magazine URL is rewritten with rewriteCdnUrl(false) in place on the item,
		// before tracking.
		if (item.sourceMagazineURL != null) {
			item.sourceMagazineURL = FlipboardUtil.rewriteCdnUrl(item.sourceMagazineURL, false);
		}

		/* Mark as read if readable. */
		if (item.canRead && !item.isRead) {
			FlipboardManager.sharedInstance.markItemRead(section, item);
			FlipboardManager.sharedInstance.markItemRead(section, (FeedItem) null);
		}
		UsageTracker.trackItemOpened(item);
	}

	/**
	 * @param navFrom if null, no nav from is set on the intent
	 */
	public static Intent createSectionIntent(Context context, String remoteId, String navFrom) {
		Intent intent;
		// A known service whose account is not logged in goes to ServiceLoginActivity. That path
		// always stores navFrom, even when null, under its own key. Everything else opens
		// SectionActivity.
		if (FlipboardManager.sharedInstance.hasService(remoteId) && !FlipboardManager.sharedInstance.currentUser.isLoggedIn(remoteId)) {
			intent = new Intent(context, ServiceLoginActivity.class);
			intent.putExtra("service", remoteId);
			intent.putExtra("extra_usage_login_opened_from", navFrom);
		} else {
			intent = new Intent(context, SectionActivity.class);
			intent.putExtra("sid", remoteId);
			if (navFrom != null) {
				intent.putExtra("flipboard_nav_from", navFrom);
			}
		}
		return intent;
	}

	public static Intent createSectionIntentAtSecondPage(Context context, String remoteId, String navFrom) {
		// Starts SectionActivity with extra_initial_page_index 1. Unlike createSectionIntent, this
		// skips the service-login check.
		Intent intent = new Intent(context, SectionActivity.class);
		intent.putExtra("sid", remoteId);
		intent.putExtra("extra_initial_page_index", 1);
		if (navFrom != null) {
			intent.putExtra("flipboard_nav_from", navFrom);
		}
		return intent;
	}

	/**
	 * @param navFrom if null, no nav from is set on the intent
	 */
	public static void openSection(Context context, Section section, String navFrom) {
		String remoteId = section.sectionData.remoteid;

		// Registers the section as pending only when the user does not already have it, then lets
		// createSectionIntent decide between login and section screens.
		if (FlipboardManager.sharedInstance.currentUser.findSection(remoteId) == null) {
			FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
		}
		context.startActivity(createSectionIntent(context, remoteId, navFrom));
	}

	public static void openSectionLink(Context context, FeedSectionLink sectionLink, String navFrom) {
		// A link with an empty remoteid is reported as a WARNING that includes the title, and
		// nothing opens. Otherwise getOrAddSection resolves the Section, and its remoteid drives
		// the intent.
		if (TextUtils.isEmpty(sectionLink.remoteid)) {
			FlipboardUtil.reportError(new IllegalArgumentException("Trying to open SectionLink with no remoteid"), FlipboardUtil.ErrorSeverity.WARNING, "Section title: " + sectionLink.title);
			return;
		}
		Section section = FlipboardManager.sharedInstance.currentUser.getOrAddSection(sectionLink);

		context.startActivity(createSectionIntent(context, section.sectionData.remoteid, navFrom));
	}

	public static void openSectionLinkAtSecondPage(Context context, FeedSectionLink sectionLink, String navFrom) {
		if (TextUtils.isEmpty(sectionLink.remoteid)) {
			FlipboardUtil.reportError(new IllegalArgumentException("Trying to open SectionLink with no remoteid"), FlipboardUtil.ErrorSeverity.WARNING, "Section title: " + sectionLink.title);
			return;
		}
		Section section = FlipboardManager.sharedInstance.currentUser.getOrAddSection(sectionLink);

		context.startActivity(createSectionIntentAtSecondPage(context, section.sectionData.remoteid, navFrom));
	}

	public static void openSectionById(Context context, String remoteId, String sectionTitle, String service, String sectionImage, String navFrom) {
		// Unknown ids get a new Section built from the given title, service and image, with false
		// as the last argument, and it is registered as pending.
		if (FlipboardManager.sharedInstance.currentUser.findSection(remoteId) == null) {
			Section section = new Section(remoteId, sectionTitle, service, sectionImage, false);
			FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
		}
		context.startActivity(createSectionIntent(context, remoteId, navFrom));
	}

	public static void openFlipboardAccount(Context context, String navFrom) {
		// Opens the section built from the current user's "flipboard" account through openSection.
		Account flipboardAccount = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
		Section flipboardSection = new Section(flipboardAccount);
		openSection(context, flipboardSection, navFrom);
	}

	public static void openLikes(Context context, String userId, String navFrom) {
		String remoteid;
		// The current user's own likes use the auth-prefixed id. For anyone else the id is
		// appended directly, so user id 42 gives "flipboard/curator%2Flikes42".
		if (FlipboardManager.sharedInstance.currentUser.uid.equals(userId)) {
			remoteid = "auth/flipboard/curator%2Flikes";
		} else {
			remoteid = "flipboard/curator%2Flikes" + userId;
		}
		openSectionById(context, remoteid, "Likes", null, null, navFrom);
	}

	public static void openUserFollowers(Context context, String userId, String userFullName, int followersCount, String navFrom) {
		// The title comes from UserListFragment.getTitle with the follower count. listType holds
		// the enum name "FOLLOWERS" as a string.
		Intent intent = GenericFragmentActivity.createIntent(context, UserListFragment.getTitle(Flap.FollowListType.FOLLOWERS, followersCount), 4, navFrom);
		intent.putExtra("listType", Flap.FollowListType.FOLLOWERS.name());
		intent.putExtra("uid", userId);
		intent.putExtra("userFullName", userFullName);
		context.startActivity(intent);
	}

	public static void openSectionFragment(Context context, Section section, String navFrom) {
		// Fragment type 10, titled with the section's display title; the section's remote id goes
		// in extra_section_id.
		Intent intent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, navFrom);
		intent.putExtra("extra_section_id", section.sectionData.remoteid);
		context.startActivity(intent);
	}

	public static void openMagazine(Context context, Magazine magazine, String navFrom) {
		// Dummy magazines open fragment type 12 with only the title. Real magazines go through
		// openSectionById using their remote id, service and image.
		if (magazine.isDummyMagazine) {
			context.startActivity(GenericFragmentActivity.createIntent(context, magazine.title, 12, navFrom));
		} else {
			openSectionById(context, magazine.remoteid, magazine.title, magazine.service, magazine.imageURL, navFrom);
		}
	}

	public static void startCreateMagazine(FlipboardActivity activity, String userNav, boolean showNewEditionToast, String imageJson, String imageUrl, int requestCode, FlipboardActivity.ActivityResultListener resultListener) {
		Intent intent;
		// A tap_create usage event carrying nav_from is submitted before the screen starts,
		// including when the start is for a result.
		UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine);
		event.set(UsageEvent.CommonEventData.nav_from, userNav);
		event.submit();
		intent = new Intent(activity, CreateMagazineActivity.class);
		intent.putExtra("navFrom", userNav);
		if (imageJson != null) {
			intent.putExtra("extra_image_json", imageJson);
		}
		if (imageUrl != null) {
			intent.putExtra("extra_image_url", imageUrl);
		}
		intent.putExtra("in_education_flow", showNewEditionToast);
		// A negative requestCode starts without a result, which is how
		// startCreateMagazineDefault's -1 behaves. Any other value routes through
		// startActivityWithResult with resultListener.
		if (requestCode < 0) {
			activity.startActivity(intent);
		} else {
			activity.startActivityWithResult(intent, requestCode, resultListener);
		}
	}

	public static void startCreateMagazineDefault(FlipboardActivity activity, String userNav, boolean showNewEditionToast) {
		startCreateMagazine(activity, userNav, showNewEditionToast, null, null, -1, null);
	}

	public static void openSectionSettings(Context context, String remoteid, String userNav) {
		// Fragment type 16 with a null title; the section's remote id goes in extra_section_id.
		Intent intent = GenericFragmentActivity.createIntent(context, null, 16, userNav);
		intent.putExtra("extra_section_id", remoteid);
		context.startActivity(intent);
	}

	public static void composeFlip(FlipboardActivity activity, FeedSectionLink sectionLink, String sectionName) {
		// ShareActivity starts for result with code 20036. The "remoteId" extra carries
		// sectionName, and "sectionLink" carries the link's sourceURL.
		Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra("remoteId", sectionName);
		intent.putExtra("sectionLink", sectionLink.sourceURL);
		activity.startActivityForResult(intent, 20036);
	}

	public static FlipboardPageFragment createProfileFragment() {
		return ProfileFragmentScrolling.newInstance();
	}

	public static FlipboardPageFragment createNotificationFragment() {
		return new NotificationSubTabsFragment();
	}

	public static void openHome(Activity activity) {
		Intent intent;
		// In phone mode, MainActivity is brought up with CLEAR_TOP on start tab 4. Otherwise
		// TOCActivity opens at page index 1, and the content drawer then opens its favorites
		// category.
		if (FlipboardApplication.instance.isPhoneMode()) {
			intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("key_start_tab", 4);
			activity.startActivity(intent);
		} else {
			intent = new Intent(activity, TOCActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_start_page_index", 1);
			activity.startActivity(intent);
			ContentDrawerTabletActivity.openCategory(activity, "content_drawer_category_favorites");
		}
	}

	public static void openTocTab(Activity activity, int tab) {
		Intent intent;
		if (FlipboardApplication.instance.isPhoneMode()) {
			intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("key_start_tab", 1);
			// A tab of -1 adds no subtab extra on phones. On tablets the value, -1 included, is
			// passed to openCategoryWithTab.
			if (tab != -1) {
				intent.putExtra("extra_toc_subtab", tab);
			}
			activity.startActivity(intent);
		} else {
			intent = new Intent(activity, TOCActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_start_page_index", 1);
			activity.startActivity(intent);
			ContentDrawerTabletActivity.openCategoryWithTab(activity, "content_drawer_category_toc", tab);
		}
	}

	/**
	 * If on tablet, open content drawer
	 * On phone, just move user to notifications tab
	 */
	public static void openNotifications(Activity activity) {
		Section section = FlipboardManager.sharedInstance.currentUser.getNotificationsSection();
		// The notifications section, when present, is refreshed with updateNow(true) before
		// navigating.
		if (section != null) {
			section.updateNow(true);
		}

		Intent intent;
		// This branch checks isTablet rather than isPhoneMode. On phones MainActivity opens on tab
		// 3 without CLEAR_TOP, unlike the other tab openers.
		if (FlipboardApplication.instance.isTablet) {
			ContentDrawerTabletActivity.openCategory(activity, "content_drawer_category_notifications");
		} else {
			intent = new Intent(activity, MainActivity.class);
			intent.putExtra("key_start_tab", 3);
			activity.startActivity(intent);
		}
	}

	public static void openFirstTab(Context context, String navFrom) {
		Intent intent = createHomeIntent(context, navFrom);
		context.startActivity(intent);
	}

	public static void openContributorHint(Context context, String magazineName, String navFrom) {
		Intent intent = createHomeIntent(context, navFrom);
		// Home intent plus a flag and the magazine name for the contributor hint.
		intent.putExtra("show_contributor_hint", true);
		intent.putExtra("show_contributor_hint_magazine_name", magazineName);
		context.startActivity(intent);
	}

	public static void openNewMagazineEducation(Context context, String navFrom) {
		Intent intent = createHomeIntent(context, navFrom);
		// Home intent plus a flag requesting the new-magazine education.
		intent.putExtra("show_new_magazine_education", true);
		context.startActivity(intent);
	}

	private static Intent createHomeIntent(Context context, String navFrom) {
		Intent intent;
		// Tablets open the cover stories section through createSectionIntent, which may route to
		// service login; coverStoriesSection must be non-null. Phones open MainActivity tab 0 with
		// CLEAR_TOP.
		if (FlipboardApplication.instance.isTablet) {
			Section firstSection = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
			intent = ActivityUtil.createSectionIntent(context, firstSection.sectionData.remoteid, navFrom);
		} else {
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("key_start_tab", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}

	public static void openSearch(Activity activity, String searchExpression) {
		Intent intent;
		// A null expression means open the search screen without a query, so no search-text extra
		// is added.
		boolean isSearchRequested = searchExpression != null;
		if (FlipboardApplication.instance.isPhoneMode()) {
			intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("key_start_tab", 2);
			if (isSearchRequested) {
				intent.putExtra("key_search_text", searchExpression);
			}
			activity.startActivity(intent);
		} else {
			intent = new Intent(activity, SearchTabletActivity.class);
			intent.putExtra("search_requested", isSearchRequested);
			if (isSearchRequested) {
				intent.putExtra("search_term", searchExpression);
			}

			FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
			// When no activity is current, or the current one is not TOCActivity, TaskStackBuilder
			// starts TOCActivity beneath the search screen so that Back lands there.
			boolean shouldCreateTaskStack = flipboardManager.currentActivity == null || !flipboardManager.currentActivity.getClass().equals(TOCActivity.class);

			if (shouldCreateTaskStack) {
				TaskStackBuilder.create(activity).addNextIntent(new Intent(activity, TOCActivity.class)).addNextIntent(intent).startActivities();
			} else {
				activity.startActivity(intent);
			}
		}
	}

	public static void openServiceList(Context context, ConfigService service, String pageKey, String title) {
		Intent intent = new Intent(context, ServiceListActivity.class);
		// Identifies the list by page key and a caller-supplied title.
		intent.putExtra("key_account_id", service.id);
		intent.putExtra("key_pagekey", pageKey);
		intent.putExtra("key_title", title);
		context.startActivity(intent);
	}

	public static void openServiceListItem(Context context, ConfigService service, SectionListItem item) {
		Intent intent = new Intent(context, ServiceListActivity.class);
		intent.putExtra("key_account_id", service.id);
		// Identifies the list by the item's string form and takes the title from the item.
		intent.putExtra("key_section_list_item", item.toString());
		intent.putExtra("key_title", item.getTitle());
		context.startActivity(intent);
	}

	public static void openSettings(Context context, int section) {
		openSettingsSection(context, section, null);
	}

	/**
	 * Inside the settings screen the change is broadcast instead of starting a new activity
	 */
	public static void openSettingsSection(Context context, int section, String dialog) {
		Intent intent = createSettingsIntent(context, section, dialog);
		// Inside SettingsActivity the intent is broadcast instead of started; createSettingsIntent
		// gives it the matching action.
		if (context instanceof SettingsActivity) {
			context.sendBroadcast(intent);
		} else {
			context.startActivity(intent);
		}
	}

	public static Intent createSettingsIntent(Context context, int section, String dialog) {
		Intent intent;
		// Inside settings a bare "fl_settings_change" action is built; otherwise an explicit
		// SettingsActivity intent is built.
		if (context instanceof SettingsActivity) {
			intent = new Intent("fl_settings_change");
		} else {
			intent = new Intent(context, SettingsActivity.class);
		}
		intent.putExtra("pref_section_key", section);
		if (dialog != null) {
			// setFlags replaces any existing flags with NEW_TASK, and only when a dialog is
			// requested.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pref_dialog", dialog);
		}
		return intent;
	}

	public static Intent createAccountSelectionIntent(Context context, boolean loginOnly, boolean inFirstLaunch, String nav) {
		Intent intent = new Intent(context, AccountSelectionActivity.class);
		intent.putExtra("extra_login_only", loginOnly);
		intent.putExtra("in_first_launch", inFirstLaunch);
		intent.putExtra("extra_nav_from", nav);
		return intent;
	}

	public static void openAccountSelection(Context context, boolean includeFeedbackOption, String navFrom) {
		// includeFeedbackOption is stored as extra_login_only, and in_first_launch is always false
		// here.
		Intent intent = createAccountSelectionIntent(context, includeFeedbackOption, false, navFrom);

		context.startActivity(intent);
	}

	public static void startAccountSelectionForResult(Activity activity, boolean includeFeedbackOption, boolean inFirstLaunch, String nav, int requestCode) {
		Intent intent = createAccountSelectionIntent(activity, includeFeedbackOption, inFirstLaunch, nav);

		activity.startActivityForResult(intent, requestCode);
	}

	public static void openTokenUri(Context context, Uri tokenUri, String navFrom) {
		// Fragment type 13 titled with the special-services section name; the token Uri is
		// attached only when non-null.
		Intent intent = GenericFragmentActivity.createIntent(context, FlipboardApplication.instance.getString(R.string.section_name_special_services), 13, navFrom);
		if (tokenUri != null) {
			intent.putExtra("extra_token_uri", tokenUri);
		}
		context.startActivity(intent);
	}

	public static void openLaunch(Context context) {
		Intent intent = LaunchActivity.createIntent(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void openInAppPicker(Context context, boolean fromNotification, String navFrom) {
		// Fragment type 11 with a null title; fromNotification is stored under
		// argument_is_inapp_picker.
		Intent intent = GenericFragmentActivity.createIntent(context, null, 11, navFrom);
		intent.putExtra("argument_is_inapp_picker", fromNotification);
		context.startActivity(intent);
	}

	public static void openLicenses(Context context, String navFrom) {
		// Fragment type 15 titled with the licences settings string.
		Intent intent = GenericFragmentActivity.createIntent(context,
			context.getString(R.string.settings_item_licences),
			15, navFrom);
		context.startActivity(intent);
	}

	public static Intent createFlavorIntent(Context context) {
		// The first-launch intent comes from FlavorModule.
		return FlavorModule.getFirstLaunchIntent(context);
	}
}
