package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A mention of a user in a text: location holds {start, length} of the mention in the text. Sent
 * as JSON (toString) in form fields.
 */
public class MentionLink extends JsonSerializable {
    public String userid;
    public int[] location;

    public MentionLink(String userid, int[] location) {
        this.userid = userid;
        this.location = location;
    }
}
