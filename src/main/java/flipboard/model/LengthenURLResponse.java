package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * What a short link stands for.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public Result result;

    public static class Result {
    }
}
