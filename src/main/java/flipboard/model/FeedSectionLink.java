/*
 * Describes a link to a section, such as a magazine, author, profile or topic, as an object mapped
 * to and from JSON. An instance is filled from JSON, built from a loaded Section or from a
 * FeedItem, or duplicated with copy(). The type predicates, canShowSection and equals all read
 * only the type string and remoteid. getImage prefers the plain imageURL over the nested Image, so
 * links made by either constructor, which set only image, resolve through Image.getImage().
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.JsonSerializable;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends JsonSerializable {
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_MORE_STORIES = "moreStories";

    /**
     * SOURCE retention keeps this marker in source only; it is absent from the class files at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public String type;
    public String service;
    public String username;
    public Image image;
    /**
     * Maps the JSON key "private", a Java keyword, onto this field.
     */
    @SerializedName("private")
    public boolean _private;
    public String description;
    public boolean isFollowingAuthor;
    public String userID;
    public String referringText;
    public String subhead;
    public String imageURL;
    public String linkType;
    public String title;
    public String sourceURL;
    public String verifiedType;
    public String feedType;
    public String remoteid;
    /**
     * Marked transient, so Java serialization and Gson's default settings leave these display
     * values out.
     */
    public transient int linkColor;
    public transient boolean bold;

    public FeedSectionLink() {
        super();
    }

    /**
     * Copies identity, title, image and follow state from a loaded Section; the link type comes
     * from the caller rather than from the section.
     */
    public FeedSectionLink(Section section, String sectionLinkType) {
        this();
        remoteid = section.sectionData.remoteid;
        title = section.getDisplayTitle();
        // Wraps the section's image string in a new Image with only that one argument set.
        image = new Image(null, section.sectionData.getImage(), null, null, null, null);
        _private = section.sectionData._private;
        isFollowingAuthor = section.isFollowed();
        userID = section.sectionData.userid;
        description = (section.sectionData.description != null) ? section.sectionData.description : null;
        type = sectionLinkType;
        service = section.sectionData.service;
    }

    /**
     * Builds a link from a feed item; its type is taken from item.feedType.
     */
    public FeedSectionLink(FeedItem item) {
        this();
        remoteid = item.remoteid;
        title = item.getTitle();
        // When the item has no image, image stays null and getImage returns null, since imageURL
        // is also unset here.
        if (item.getImage() != null) {
            image = new Image(null, item.getImage().getImage(), null, null, null, null);
        }
        _private = item._private;
        // Requires FlipboardManager.sharedInstance and its currentUser to be set; with no section
        // matching remoteid, isFollowingAuthor keeps its default false.
        Section sectionMain = FlipboardManager.sharedInstance.currentUser.findSection(remoteid);
        if (sectionMain != null) {
            isFollowingAuthor = sectionMain.isFollowed();
        }

        userID = item.userid;
        description = item.getDescription();
        type = item.feedType;
        service = item.getService();
    }

    /**
     * Shallow, field-by-field copy: image is shared rather than cloned, and fields not listed
     * here, such as subhead, feedType, linkColor and bold, keep their defaults.
     */
    public FeedSectionLink copy() {
        FeedSectionLink copy = new FeedSectionLink();
        copy.type = type;
        copy.service = service;
        copy.remoteid = remoteid;
        copy.title = title;
        copy.referringText = referringText;
        copy.imageURL = imageURL;
        copy.sourceURL = sourceURL;
        copy.linkType = linkType;
        copy._private = _private;
        copy.username = username;
        copy.userID = userID;
        copy.image = image;
        copy.description = description;
        copy.isFollowingAuthor = isFollowingAuthor;
        return copy;
    }

    /**
     * True only when this link has a remoteid that differs from the argument, compared
     * case-sensitively: remoteid "a" with "b" gives true, with "a" false, and a null remoteid
     * always gives false.
     */
    public boolean canShowSection(String remoteId) {
        return remoteid != null && !remoteid.equals(remoteId);
    }

    /**
     * A null type matches nothing, not even a null target.
     */
    public boolean isType(String targetType) {
        return type != null && type.equals(targetType);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    /**
     * imageURL wins when both it and image are present.
     */
    public String getImage() {
        if (imageURL != null) {
            return imageURL;
        }

        if (image != null) {
            return image.getImage();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FeedSectionLink)) {
            return false;
        }

        FeedSectionLink newLink = (FeedSectionLink) o;
        // Links are equal when both type and remote id are set and match, ignoring case
        if (type != null && remoteid != null && type.equalsIgnoreCase(newLink.type) && remoteid.equalsIgnoreCase(newLink.remoteid)) {
            return true;
        }
        // A link missing type or remoteid equals only itself, through the identity check;
        // otherwise type "Magazine" with id "ABC" equals type "magazine" with id "abc".
        return false;
    }
}
