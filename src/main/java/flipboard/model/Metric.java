/*
 * Maps one JSON metric: a type drawn from the TYPE_ constants, a display name, a formatted value
 * string and a raw integer.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class Metric extends JsonSerializable {
    public final static String TYPE_READERS = "readers";
    public final static String TYPE_FOLLOWERS = "follower";
    public final static String TYPE_FAVORITE = "favorite";
    public final static String TYPE_ARTICLES = "articles";
    public final static String TYPE_MAGAZINE_COUNT = "magazineCount";
    public String type;
    public String displayName;
    public String value;
    public int raw;
}
