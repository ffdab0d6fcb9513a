package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's state kept on the server: data is stored as sent, and revision counts the puts. A new
 * state has empty data.
 */
public class UserState extends FlapObjectResult<Object> {
    public State state = new State();
    public UserStatistics statistics;

    public int getRevision() {
        return state != null ? state.revision : 0;
    }

    public static class State extends JsonSerializable {
        public Data data = new Data();
        public int revision;
    }

    public static class Data extends JsonSerializable {
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> flipboardCompanyFollowPromptBlacklist;
        public String prominenceOverrideType;
        public List<TocSection> tocSections;
        public List<String> flaggedItems;
        public Map<String, Boolean> pushNotificationSettings;
        /** Services (twitter, facebook) the flip sheet shares to as well. */
        public List<String> selectedShareServices;
    }

    public static class MutedAuthor extends JsonSerializable {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;
    }
}
