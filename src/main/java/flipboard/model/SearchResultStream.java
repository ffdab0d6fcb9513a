package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * A search answer sent whole rather than streamed: all categories at once.
 */
public class SearchResultStream extends JsonSerializable {
    public List<SearchResultCategory> stream;
}
