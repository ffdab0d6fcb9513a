/*
 * Models one row of search results; the FEED_TYPE_ strings name row kinds such as headers, top
 * results, promoted items, see-more, loading and auto-suggest rows. remoteid is typed Object, so
 * it holds whatever value type the data supplies. topicList nests further items of the same kind.
 */
package flipboard.model;

import java.util.List;

public class SearchResultItem {
    public static String FEED_TYPE_HEADER_TOP = "header_top";
    public static String FEED_TYPE_HEADER_SUB = "header_sub";
    public static String FEED_TYPE_COLLAPSED = "collapsed_item";
    public static String FEED_TYPE_TOP_RESULT = "top_result";
    public static String FEED_TYPE_PROMOTED = "promote";
    public static String FEED_TYPE_TOPIC = "topic";
    public static String FEED_TYPE_MAGAZINE = "magazine";
    public static String FEED_TYPE_SOURCE = "source";
    public static String FEED_TYPE_PROFILE = "profile";
    public static String FEED_TYPE_MORE = "seemore";
    public static String FEED_TYPE_3RD_PARTY_RESULT = "3rd_party";
    public static String FEED_TYPE_LOADING = "loading";
    public static String FEED_TYPE_AUTO_SUGGEST = "auto_suggest";

    public Object remoteid;
    public String userid;
    public String feedType;
    public String service;
    public String imageURL;
    public String verifiedType;
    public String title;
    public String titleSuffix;
    public String description;
    public String metricsDisplay;
    public String bannerColor;
    public String category;
    public String topic;
    public boolean verified;
    public List<SearchResultItem> topicList;
    public String categoryList;
    public float categoryListWeight;
    public String categoryTitle;
    public float categoryWeight;
    public boolean isFavicon;
    /**
     * Transient, so Java serialization and Gson's default mapping leave it out.
     */
    public transient String searchTerm;
    public String magazineAuthor;
}
