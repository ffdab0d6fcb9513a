package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.List;

/**
 * The ad server's answer.
 */
public class FlintObject extends FlipboardBaseResponse {
    public List<Ad> ads;
}
