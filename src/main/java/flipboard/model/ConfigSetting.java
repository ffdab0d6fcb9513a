/*
 * Carries app-wide settings as public fields, many with built-in defaults that stay in place
 * unless assigned. The nested GeoCountryCode type holds host overrides kept in the geoCountryCode
 * map under string keys. Apart from getWebViewRefererString, which adapts one format string for
 * Java formatting, the class has no logic, so units and meanings of values are set by the code
 * that reads them.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.toolbox.JavaUtil;

import java.util.List;
import java.util.Map;

public class ConfigSetting extends JsonSerializable {

	/**
	 * Value type of the geoCountryCode map: two host names for one key, either of which may be
	 * null.
	 */
	public static class GeoCountryCode extends JsonSerializable {
		public String FlipboardCDNHost;
		public String FlipboardImageCDNHost;
	}

	/**
	 * Feed paging defaults: 10 items on the first fetch and 20 per load-more request.
	 */
	public int FeedFetchInitialItemCount = 10;
	public int FeedFetchLoadMoreItemCount = 20;
	public int MaxUpdateAlerts;
	public String FeedTemplateHTMLURLString;
	public String FlipboardCDNHost;
	public String SearchTabTopicPickerBackgroundImageURLString;
	public int MaxSavedItemCount = 30;
	public int maxNumberWidgetItems = 30;
	public String PrivacyPolicyURLString = "";
	public String TermsOfUseURLString = "";
	public String AccountHelpURLString;
	public String HelpURLString;
	public int ShortenedURLCharacterCount;
	public int MinLaunchesToDisplayRateMe;
	public float MinTimeToDisplayRateMe;
	public float MinTimeToDisplayRateMeAfterRateLater;
	public String AppDownloadURL;
	public String AppDownloadURLChina;
	public List<PinWrapper> Pins;
	public List<ConditionalSection> ConditionalFirstLaunchSections;
	/**
	 * Starts as a one-element list built through JavaUtil.asList, so it is non-null even if never
	 * assigned.
	 */
	public List<String> PhotoSaveDomainBlacklist = JavaUtil.asList(new String[]{"www.500px.com"});
	public List<String> TopicLocales;
	public List<String> TopicLanguageCodes;
	public List<String> TopicCountryCodes;
	public boolean forceUpgradeHiddenLauncherIconBuild;
	public int forceUpgradeHiddenLauncherIconBuildAfterViewSectionOrItemCount;
	public String AppLatestVersion;
	public String AppMinimumVersion;
	public String AppRatingURL;
	public String UsageV2Host = "https://ue.example/usage";
	public String BetaUsageV2Host = "https://ue-test.example/usage";
	public float UsageSessionRefreshInterval;

	public int confirmEmailPromptDelayDays = 7;

	public float MarkLastPageReadDelay = 0.5f;
	public int NotificationFetchLimitOverride = 50;

	public long NotificationIdRefreshOnServerInterval;

	public long MagazineFetchInterval = 0L;
	public String GoogleNotificationSenderID = String.valueOf("GCM_SENDER_ID_PLACEHOLDER");
	public int DaydreamFeedFetchInterval = 600;
	public int DaydreamFeedFetchIntervalMax = 7200;
	/**
	 * Looked up by string key; the map itself is null until assigned.
	 */
	public Map<String, GeoCountryCode> geoCountryCode;
	public int FeedFetchLibraryTimeoutInterval = 100;

	public float PerformanceUsageSample = 0.01f;

	public String WebViewRefererString;

	public String FacebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email";
	public String FacebookSingleSignOnPublishPermissions = "publish_stream,manage_pages";

	public long PauseNetworkAfterBackgroundedDelay = 60;
	/**
	 * Field initializers run in declaration order, so this copies the 60 held by
	 * PauseNetworkAfterBackgroundedDelay at construction. It does not follow later assignments to
	 * that field.
	 */
	public long PauseNetworkAfterBackgroundedDelayWifi = PauseNetworkAfterBackgroundedDelay;

	// happy user
	public int HappyUserMinimumDaysSinceLastCrash = 7;
	public int HappyUserMinimumFlipsSinceLastCrash = 70;
	public int HappyUserMinimumDetailViewsSinceLastCrash = 2;
	public boolean HappyUserHasOwnLocale = true;
	public int HappyUserMinimumConnectedServices = 0;

	// active user
	public int ActiveUserMinimumAppUsesPeriod = 7;
	public int ActiveUserMinimumAppUsesLastPeriod = 4;
	public int ActiveUserMinimumMagazineCount = 1;
	public boolean ActiveUserHasAccount = true;

	/**
	 * These products evaluate to 86400 and 345600; 3600 being seconds per hour, they read as 24
	 * and 96 hours in seconds, repeated at most 3 times.
	 */
	public long FirstRunNotificationInitialDelay = 24 * 3600;
	public long FirstRunNotificationRepeatDelay = 96 * 3600;
	public int FirstRunNotificationMaxTimes = 3;
	public String DefaultMagazineImageURLString = "http://cdn.example/assets/invite-contributor/empty-page-background.jpg";

	public List<String> WebViewAppIntentBlacklist;

	public short PreloadItemContentWindowWifi = 1;

	public int PreloadItemContentWindowCellular = 1;

	public int MinLaunchesToDisplayUpdate;

	public boolean EnableFlipHint = true;
	public int ArticlesOpenedBeforeDisplayingFlipHint = 2;

	public boolean EnableSuggestedFollows;
	public List<String> SystemFontLanguages;

	public boolean AllowUsingPreloadedArticleContent = true;

	public boolean ModifyUserAgentForTabletServiceLogin = true;

	public boolean MagazineEnabled = true;

	public boolean AllowSharingImageData = true;

	public int MaxNumberEmailsPerLookupRequest = 100;

	public int MinimumTopicPickerCount = 5;

	public long AutomaticReloadMinimumTimeIntervalAway = 1800L;

	public int MaxTimesToDisplayRateMe = 2;

	public List<String> PushNotificationSettings;
	public Map<String, Object> PushNotificationSettingsDefaults;

	public boolean EnableUploadAnonymousData;
	public boolean DisableNetworkUsageLogging;
	public boolean EnforceNetworkPaused = true;

	/**
	 * Connection, read and write timeouts each default to 40, in the seconds their names state.
	 */
	public long NetworkConnectionTimeoutSeconds = 40;
	public long NetworkReadTimeoutSeconds = 40;
	public long NetworkWriteTimeoutSeconds = 40;

	public int RefetchSectionsAndConfigJSONBackgroundDuration;

	public boolean HideServiceAttribution = true;

	public boolean EnableWebViewJavascript = true;

	/**
	 * Converts %@ placeholders to %s so the referer can be used with String.format, and returns an
	 * empty string when no referer is configured.
	 */
	public String getWebViewRefererString() {
		return WebViewRefererString != null ? WebViewRefererString.replace("%@", "%s") : "";
	}
}
