/*
 * Describes a table-of-contents section mapped to JSON. It implements PreserveUnknownElements by
 * storing whatever map it is given in _more and returning that same map. getImage prefers imageURL
 * over the nested Image, and setImage wraps a plain URL string in a new Image.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.JsonSerializable;
import flipboard.json.PreserveUnknownElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TocSection extends JsonSerializable implements PreserveUnknownElements {
    public static final long MAX_TIME_SINCE_UPDATE = 604800000L; // 7 days worth of milliseconds

    public String sectionTitle;
    public boolean enumerated;
    public String feedType;
    public List<TopicInfo> subsections;
    public String magazineTarget;
    public String service;
    public String remoteid;
    public String boardId;
    public Image image;
    public String imageURL;
    public Image brick;
    public boolean showLogotypeImage;
    public String title;
    public String description;
    /**
     * Maps the JSON key "private", a Java keyword, onto this field.
     */
    @SerializedName("private")
    public boolean _private;
    public String authorDisplayName;
    public String authorUsername;
    public boolean isFollowingAuthor;
    public boolean isLibrarySection;
    public String unreadRemoteid;
    public long lastUpdated;
    public String userid;
    public String type;
    public String contentService;
    public String prominenceOverrideType;
    public boolean isBlockingAuthor;

    public Map<String, Object> _more;

    public TocSection() {
        // subsections starts as an empty list rather than null.
        subsections = new ArrayList<>();
    }

    /**
     * Replaces image only, so getImage still returns imageURL when that is set.
     */
    public void setImage(String image) {
        this.image = new Image(null, image, null, null, null, null);
    }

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
    public Map<String, Object> getUnknownElements() {
        return _more;
    }

    @Override
    public void setUnknownElements(Map<String, Object> unknownElements) {
        _more = unknownElements;
    }
}
