package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * An invitation to contribute to a magazine.
 */
public class Invite extends JsonSerializable {
    public String inviteToken;
    public String magazineTarget;
    public String title;
    public String authorDisplayName;
}
