package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.List;

/**
 * The user's boards.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    public List<TocSection> results;
}
