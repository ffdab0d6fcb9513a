package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * What a short link stands for.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public Result result;

    /** A section (remoteid, title, and a contributor invite's token) or a web page (url); FlipItUtil opens it. */
    public static class Result {
        public String remoteid;
        public String title;
        public String url;
        public String inviteToken;
    }
}
