package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/**
 * The users the current user blocked, as profile links (userID, title).
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
