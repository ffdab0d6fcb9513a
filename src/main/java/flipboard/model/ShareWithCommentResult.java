package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * id is the section the item was shared into.
 */
public class ShareWithCommentResult extends FlipboardBaseResponse {
    public String id;
}
