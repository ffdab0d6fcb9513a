package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * An answer carrying one result, e.g. a URL or a map.
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public T result;
}
