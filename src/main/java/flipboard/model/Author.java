package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.Account;

/**
 * The author of a magazine, a section or an entry of an item's activity.
 */
public class Author extends JsonSerializable {
    public String authorDisplayName;
    public String authorURL;
    public Image authorImage;

    public Author() {
    }

    public Author(FeedItem item) {
        authorDisplayName = item.authorDisplayName;
        authorURL = item.authorURL;
        authorImage = item.authorImage;
    }

    public Author(Account account) {
        authorDisplayName = account.getName();
        authorImage = new Image(account.getProfileImageUrl(), null, null, null, null, null);
    }
}
