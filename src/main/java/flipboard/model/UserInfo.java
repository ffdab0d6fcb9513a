package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.List;
import java.util.Map;

/**
 * The answer to sign-in and account calls. Some answers nest the user in userInfo.
 */
public class UserInfo extends FlipboardBaseResponse {
    public long userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    public List<UserState.State> states;
    public Map<String, Object> experiments;
    public UserInfo userInfo;

    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }
}
