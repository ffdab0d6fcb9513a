/*
 * Holds a magazine's display and identity data, mapped to JSON. Instances come from JSON, from a
 * "descriptor" database blob, in bulk from feed items, from a section link, or as placeholder
 * entries flagged isDummyMagazine. isMagazineVisible and getAuthStrippedRemoteId derive their
 * values from the visibility enum and remoteid.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.service.DatabaseHandler;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Magazine extends JsonSerializable {
    public static final int MAX_TITLE_CHARS = 140;
    public String title;
    public String feedType;
    public String service;
    public Section.MagazineVisibility magazineVisibility;
    public String remoteid;
    public Author author;
    public Image image;
    public String imageURL;
    public String magazineCategory;
    public boolean magazineContributorsCanInviteOthers;
    public String magazineTarget;
    public boolean magazineIsDefault;
    public Map link;
    public int defaultMagazineDrawableId;
    public boolean isDummyMagazine;
    /**
     * Transient selection state, kept out of Java serialization and Gson's default mapping.
     */
    public transient boolean isSelected;
    public String description;

    public Magazine() {
        super();
    }

    /**
     * Builds a placeholder with no remoteid, so getAuthStrippedRemoteId returns null for it.
     */
    public Magazine(String title, Section.MagazineVisibility magazineVisibility, int defaultMagazineDrawableId, Map link) {
        this();
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }

    private Magazine(FeedItem content) {
        this();
        this.title = content.title;
        // Any visibility other than exactly "public", null included, maps to privateMagazine.
        this.magazineVisibility = "public".equals(content.magazineVisibility) ? Section.MagazineVisibility.publicMagazine : Section.MagazineVisibility.privateMagazine;
        this.remoteid = content.remoteid;
        this.author = new Author(content);
        this.feedType = content.feedType;
        this.image = content.image;
    }

    /**
     * Leaves magazineVisibility null, so isMagazineVisible returns false for magazines built this
     * way.
     */
    public Magazine(FeedSectionLink link) {
        this();
        this.title = link.title;
        this.description = link.description;
        this.remoteid = link.remoteid;
        this.image = link.image;

    }

    /**
     * Keeps the input's order and size; a null list throws NullPointerException at size().
     */
    public static List<Magazine> convertFeedItemListToMagazineList(List<FeedItem> magazinesList) {
        List<Magazine> convertedList = new ArrayList<>(magazinesList.size());
        for (FeedItem magazineItem : magazinesList) {
            convertedList.add(new Magazine(magazineItem));
        }
        return convertedList;
    }

    /**
     * Parses the stored "descriptor" blob as a Magazine, returning null when no blob is stored.
     */
    public static Magazine magazineFromDatabaseHandler(DatabaseHandler databaseHandler) {
        byte[] jsonBytes = databaseHandler.getBlob("descriptor");
        return jsonBytes != null ? JsonSerializationWrapper.fromJson(jsonBytes, Magazine.class) : null;
    }

    public boolean isMagazineVisible() {
        return magazineVisibility == Section.MagazineVisibility.publicMagazine;
    }

    /**
     * Removes a leading "auth/" prefix, five characters long: "auth/abc" gives "abc", while "abc"
     * and null come back unchanged.
     */
    public String getAuthStrippedRemoteId() {
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring(5) : remoteid;
    }
}
