package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * The user's account on a service. createdTime is in seconds.
 */
public class UserService extends JsonSerializable {
    public String service;
    public String userid;
    public String remoteid;
    public String name;
    public String screenname;
    public String email;
    public String description;
    public String profileURL;
    public Image profileImage;
    public FeedSectionLink profileSection;
    public String subscriptionLevel;
    public String subscriptionLevelDisplayName;
    public boolean allowedToSubscribe;
    public boolean confirmedEmail;
    public long createdTime;
    public List<String> cookies;
    public List<WebLink> webLinks;

    public String getProfileImage() {
        return profileImage != null ? profileImage.getImage() : null;
    }

    public void setProfileImage(String url) {
        profileImage = new Image(null, url, null, null, null, null);
    }

    /** The same JSON is the same account: Account.equals tells by it whether the server's account changed. */
    @Override
    public boolean equals(Object other) {
        return other instanceof UserService && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static class WebLink extends JsonSerializable {
        public String title;
        public String url;
    }
}
