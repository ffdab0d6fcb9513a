package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;
import java.util.Map;

/**
 * The user part of updateFeed's userMetadata item. stateRevisions.user is the revision of the
 * user's state on the server.
 */
public class UserServices extends JsonSerializable {
    public long userid;
    public StateRevisions stateRevisions;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public Map<String, Object> experiments;

    public static class StateRevisions extends JsonSerializable {
        public String user;
    }
}
