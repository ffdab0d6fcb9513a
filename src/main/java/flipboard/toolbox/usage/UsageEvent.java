/*
 * Describes one analytics event: a category, action and product type, a map of extra key/value
 * data, and a Properties object built from a static UsageManager. Instances are pooled in a
 * RecycleBin: create takes a pooled event or builds a new one, set fills event_data, submit hands
 * the event to the shared manager, and recycle puts a list of events back. The onRemoveFromBin
 * callback resets a pooled event's data and Properties for reuse. sharedUsageManager must be
 * assigned before events are created or submitted. The many string constants and enums carry fixed
 * names and no logic.
 */
package flipboard.toolbox.usage;

import android.support.v4.util.ArrayMap;

import flipboard.toolbox.RecycleBin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class UsageEvent implements RecycleBin.Recyclable {
    /**
     * Plain string values; SOURCE_EMAIL and NAV_FROM_EMAIL further down are both "email", so the
     * two cannot be told apart by value.
     */
    public static final String SOURCE_NOTIFICATION = "pushNotification";
    public static final String SOURCE_EMAIL = "email";

    public static final String SOURCE_SINGLE_ITEM_BACK = "single_item_back";

    /**
     * Navigation-origin strings: renaming a constant keeps the recorded text, while editing a
     * literal changes what is recorded. NAV_FROM_SOCIAL_CARD_VIEW has the same text as
     * EventAction.social_card_view.
     */
    public static final String NAV_FROM_COVER_PAGE = "cover_page";
    public static final String NAV_FROM_CONTENT_GUIDE = "content_guide";
    public static final String NAV_FROM_TOC = "toc";
    public static final String NAV_FROM_DETAIL = "detail";
    public static final String NAV_FROM_NOTIFICATION = "notification";
    public static final String NAV_FROM_HOME_FEED_TUNER = "tuner";
    public static final String NAV_FROM_SEARCH = "search";
    public static final String NAV_FROM_MAIN_SEARCH = "main_search";
    public static final String NAV_FROM_I_AM_BORED = "i_am_bored";
    public static final String NAV_FROM_SOCIAL_CARD = "social_card";
    public static final String NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view";
    public static final String NAV_FROM_SPOTLIGHT = "spotlight";
    public static final String NAV_FROM_AUTO_SEARCH = "auto_search";
    public static final String NAV_FROM_TRENDING_SEARCH = "trending_search";
    public static final String NAV_FROM_RECENT_SEARCH = "recent_search";
    public static final String NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search";

    public static final String NAV_FROM_BRIEFING = "briefing";
    public static final String NAV_FROM_BRIEFING_DEFAULT = "briefing_default";

    public static final String NAV_FROM_SSTREAM = "sstream";
    public static final String NAV_FROM_SSTREAM_DEFAULT = "sstream_default";

    public static final String NAV_FROM_TAB = "tab";
    public static final String NAV_FROM_TOC_TOPICS = "toc_topics";
    public static final String NAV_FROM_TOC_PEOPLE = "toc_people";
    public static final String NAV_FROM_TOC_ALL = "toc_all";
    public static final String NAV_FROM_DEFAULT_TOC = "default_toc";

    public static final String NAV_FROM_ENDCARD = "endcard";
    public static final String NAV_FROM_PARTNER_END_CARD = "partner_end_card";
    public static final String NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors";
    public static final String NAV_FROM_ITEM_ACTION_OVERFLOW = "item_action_overflow";
    public static final String NAV_FROM_DETAIL_PAGE_FLIP = "detail_page_flip";
    public static final String NAV_FROM_DETAIL_BUTTON = "detail_button";
    public static final String NAV_FROM_EXTERNAL_LINK = "external_link";
    public static final String NAV_FROM_MAGAZINE_COVER = "magazine_cover";
    public static final String NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide";

    public static final String NAV_FROM_WIDGET = "widget";

    /**
     * The two-argument create and submit dereference this field, so it must be assigned first or
     * they throw NullPointerException; Properties built or reinitialised while it is null receive
     * null.
     */
    public static UsageManager sharedUsageManager;

    /**
     * Stamps the event with whatever product type the shared manager reports at creation time.
     */
    public static UsageEvent create(EventAction eventAction, EventCategory eventCategory) {
        return create(eventAction, eventCategory, sharedUsageManager.getProductType());
    }

    public static UsageEvent create(EventAction eventAction, EventCategory eventCategory, ProductType productType) {
        // A null result means no pooled event was available; only then are a fresh Properties and
        // data map allocated. A pooled instance keeps its own map and Properties objects, whose
        // reset is handled in the onRemoveFromBin callback.
        UsageEvent event = recycleBin.obtain(UsageEvent.class, UsageEvent.class);
        if (event == null) {
            event = new UsageEvent();
            event.properties = new Properties(sharedUsageManager);
            event.event_data = new ArrayMap<String, Object>();
        }
        // These three fields are overwritten on every create, so values from a pooled instance's
        // earlier use never carry over.
        event.event_action = eventAction;
        event.event_category = eventCategory;
        event.prod_type = productType;
        return event;
    }

    /**
     * One pool for every event, keyed by UsageEvent.class in both obtain and recycle.
     */
    private static final RecycleBin<Class> recycleBin = new RecycleBin<Class>(1, 15);

    /**
     * Private, so instances come only from create, which fills event_data and properties before
     * returning.
     */
    @Deprecated
    private UsageEvent() {
    }

    /**
     * A null key is ignored, and a null value removes the key instead of storing null:
     * set("duration", 5) then set("duration", null) leaves no duration entry. Returns this so
     * calls chain before submit.
     */
    public UsageEvent set(String key, Object value) {
        if (key != null) {
            if (value == null) {
                event_data.remove(key);
            } else {
                event_data.put(key, value);
            }
        }
        return this;
    }

    /**
     * Uses the constant's name as the map key, since these enums do not override toString:
     * CommonEventData.section_id writes the same entry as set("section_id", v).
     */
    public UsageEvent set(CommonEventData key, Object value) {
        return set(key.toString(), value);
    }

    /**
     * Submits the event to the shared usage manager.
     */
    public void submit() {
        sharedUsageManager.submit(this);
    }

    /**
     * Nothing happens on entering the pool; a pooled event still holds its old data until
     * onRemoveFromBin clears it.
     */
    @Override
    public void onAddToBin(RecycleBin recycleBin) {

    }

    /**
     * Empties the existing data map instead of allocating one, and reinitialises Properties
     * against the current shared manager, so a manager replaced while the event sat in the pool is
     * picked up. Null fields are rebuilt, so both end up non-null.
     */
    @Override
    public void onRemoveFromBin(RecycleBin recycleBin) {
        if (event_data != null) {
            event_data.clear();
        } else {
            event_data = new ArrayMap<String, Object>();
        }
        if (properties != null) {
            properties.init(sharedUsageManager);
        } else {
            properties = new Properties(sharedUsageManager);
        }
    }

    /**
     * Puts each event back into the shared pool. A later create can return and refill any of them,
     * so callers must drop their references after recycling. An empty list does nothing; a null
     * list throws NullPointerException.
     */
    public static void recycle(List<UsageEvent> events) {
        for (UsageEvent event : events) {
            recycleBin.recycle(UsageEvent.class, event);
        }
    }

    /**
     * event_data and properties are created in create or onRemoveFromBin; the other three fields
     * are set on every create.
     */
    public ArrayMap<String, Object> event_data;
    public EventCategory event_category;
    public EventAction event_action;
    public Properties properties;
    public ProductType prod_type;

    /**
     * Stored in prod_type; the two-argument create takes it from the manager, the three-argument
     * one from the caller.
     */
    public enum ProductType {
        android,
        briefing,
        notification,
        seneca
    }

    public enum EventDataType {
        first_flip,
        also_flipped,
        public_mag,
        private_mag
    }

    public enum MethodEventData {
        new_user,
        existing_user
    }

    /**
     * Stored in event_category by create.
     */
    public enum EventCategory {
        section,
        firstlaunch,
        app,
        alert,
        magazine,
        item,
        system_notification,
        general,
        push_message,
        search,
        social,
        widget,
        email,
        partner,
        performance,

        toc,
        missing_magazine_in_edit_magazine
    }

    /**
     * Stored in event_action by create.
     */
    public enum EventAction {
        ad_screen_size,
        display_item,
        enter,
        viewed,
        exit,
        activated,
        flip_response_dialog,
        flip_response_also_flipped_tap,
        like,
        unlike,
        show_default_mag_opts,
        flip_to_default_mag,
        subscribe,
        unsubscribe,
        show_user_profile,
        social_card_view,
        flip,
        tap_flip,
        tap_share,
        tap_view_on_web,
        tap_mute_site,
        create,
        add_to_cart,
        view_cart,
        schedule_notification,
        click_notification,
        share,
        comment,
        /**
         * system_notification and push_message also name EventCategory constants; they are
         * distinct enum values that share only their names.
         */
        system_notification,
        trigger_notification,
        receive,
        navigate,
        enter_bar,
        follow,
        unfollow,
        hint,
        hint_dismiss,
        hint_tap,
        pagebox_tap,
        show_find_friends,
        connect_find_friends,
        follow_all_find_friends,
        pagebox_display,
        exit_signup,
        enter_signup,
        exit_signin,
        enter_signin,
        push_message,
        open_flipboard,
        click,
        long_click,
        save_image,
        read_later,
        invite_contributor,
        tap_invite_contributor,
        compose,
        mute,
        receive_contributor_invite,
        accept_contributor_invite,
        display_page,
        tap,
        crash_report,
        unwanted,
        timing,
        login,
        display,
        open_helpshift_chat,
        preload_article_data,
        use_preloaded_data,
        share_image_data,
        tap_create,
        flap_timer,
        open_tuner,
        show_more,
        show_less,
        install_attribution,
        playback,
        enable_notifications,
        disable_notifications,
        moat_init,
        moat_kill,
        block,
        network_usage,
        init,
        interact,
        vote_comment,
        show_hidden_comment,
        tap_overflow;
    }

    public enum InviteTarget {
        email
    }

    /**
     * Standard data keys; set(CommonEventData, Object) turns each into its name, so these
     * identifiers are the literal keys written into event_data.
     */
    public enum CommonEventData {
        ads_tracking_id,
        limit_ads_tracking,
        ad_type,
        ad_id,
        referring_section_id,
        section_id,
        item_id,
        item_type,
        duration,
        magazine_list,
        magazine_id,
        magazine_type,
        magazine_name,
        magazine_category,
        magazine_settings,
        item_sponsored_campaign,
        partner_id,
        item_partner_id,
        partner_paywall_status,
        partner_paywall_access_level,
        target_id,
        url,
        source,
        type,
        stream_id,
        display_style,
        item_density_override,
        method,
        page_num,
        number_items,
        tap_count,
        flip_count,
        time_spent,
        layout_time_spent,
        success,
        nav_from,
        server_properties,
        view_count,
        num_items,
        search_term,
        app_list,
        lat,
        lon
    }

    public enum EventDataMethod {
        without_caption,
        with_caption
    }

    public enum SourceData {
        id,
        service_id,
        original_id,
        original_service_id
    }

    /**
     * This and the other SOURCE-retention annotations below declare no elements and are discarded
     * by the compiler, so nothing can read them at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SectionNavFrom {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialCardNavFrom {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialActionNavFrom {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchNavFrom {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DetailItemNavFrom {
    }

    /**
     * More navigation-origin strings; as with those above, only their text is recorded, so two
     * constants with equal text record identically.
     */
    public static final String NAV_FROM_CONTENT_GUIDE_BRICK = "content_guide_brick";
    public static final String NAV_FROM_FACEBOOK_APP = "facebook_app";
    public static final String NAV_FROM_OTHER_APP = "other_app";
    public static final String NAV_FROM_LAYOUT_ITEM = "layout_item";
    public static final String NAV_FROM_LAYOUT_BUTTON = "layout_button";
    public static final String NAV_FROM_LAYOUT_VIDEO_INDICATOR = "layout_video_indicator";
    public static final String NAV_FROM_LAYOUT_LONG_CLICK = "layout_long_click";
    public static final String NAV_FROM_APP_LINK = "app_link";

    @Retention(RetentionPolicy.SOURCE)
    public @interface AppEnterNavFrom {
    }

    public static final String NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib";

    public static final String NAV_FROM_SAMSUNG_MY_MAGAZINE = "samsung_my_magazine";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContributorInviteFrom {
    }

    public static final String NAV_FROM_NOTIFICATION_LIST = "notification_list";
    public static final String NAV_FROM_PROFILE = "profile";
    public static final String NAV_FROM_FOLLOWERS_LIST = "followers_list";
    public static final String NAV_FROM_SELF_FOLLOWERS_LIST = "self_followers_list";

    public static final String NAV_FROM_TOPIC_PICKER = "topic_picker";
    public static final String NAV_FROM_GROUP_EDU = "group_edu";

    @Retention(RetentionPolicy.SOURCE)
    public @interface TopicPickerNavFrom {
    }

    /**
     * Its text "first_launch" has an underscore, unlike EventCategory.firstlaunch, so the two
     * names do not match as strings.
     */
    public static final String NAV_FROM_FIRST_LAUNCH = "first_launch";

    public static final String NAV_FROM_FIRST_TIME_STARTUP = "first_time_startup";

    public static final String NAV_FROM_ABOUT = "about";
    public static final String NAV_FROM_HELP = "help";
    public static final String NAV_FROM_CONVERSATION = "conversation";
    public static final String NAV_FROM_INVITE = "invite";
    public static final String NAV_FROM_SETTINGS = "settings";
    public static final String NAV_FROM_STARTUP = "startup";
    public static final String NAV_FROM_TOPIC_TAG = "topic_tag";
    public static final String NAV_FROM_SUBTOPIC_PICKER = "subtopic_picker";
    public static final String NAV_FROM_FIND_FRIENDS = "find_friends";
    public static final String NAV_FROM_FIND_FRIENDS_FACEBOOK = "find_friends_facebook";
    public static final String NAV_FROM_FIND_FRIENDS_GOOGLEPLUS = "find_friends_googleplus";
    public static final String NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo";
    public static final String NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter";
    public static final String NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard";
    public static final String NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts";

    @Retention(RetentionPolicy.SOURCE)
    public @interface FollowFrom {
    }

    public static final String NAV_FROM_MAGAZINE_CREATE = "magazine_create";
    public static final String NAV_FROM_MAGAZINE_MENU = "magazine_menu";
    public static final String NAV_FROM_BACKGROUND = "background";
    public static final String NAV_FROM_EMAIL = "email";
    public static final String NAV_FROM_FLIP_COMPOSE = "flip_compose";
    public static final String NAV_FROM_FLIP_FEED = "flip_feed";
    public static final String NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher";
    public static final String NAV_FROM_SOCIAL_LOGIN = "social_login";

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeepLinkSource {
    }

    public static final String NAV_FROM_LAYOUT = "layout";

    @Retention(RetentionPolicy.SOURCE)
    public @interface AppSignupNavFrom {
    }

    public static final String NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification";
    public static final String NAV_FROM_PUSH_NOTIFICATION = "push_notification";
    public static final String NAV_FROM_ADVERTISEMENT = "advertisement";

    public static final String NAV_FROM_SYSTEM_SETTINGS = "system_settings";
    public static final String NAV_FROM_PAGEBOX = "pagebox";
    public static final String NAV_FROM_BOARDS = "boards";
    public static final String NAV_FROM_SECTION_ITEM = "section_item";

    public static final String NAV_FROM_BIG_CAPTION = "big_caption";

}
