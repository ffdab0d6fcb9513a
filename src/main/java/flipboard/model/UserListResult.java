package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * One page of a list of users (followers, follows, suggestions); pageKey asks for the next page.
 */
public class UserListResult extends JsonSerializable {
    public List<FeedSectionLink> items;
    public String pageKey;
}
