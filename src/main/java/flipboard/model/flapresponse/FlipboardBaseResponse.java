package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

/**
 * success, and what the server says when it is false.
 */
public class FlipboardBaseResponse extends JsonSerializable {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
