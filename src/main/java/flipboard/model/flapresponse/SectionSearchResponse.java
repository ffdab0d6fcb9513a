package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;
import flipboard.model.SearchResultItem;

import java.util.List;

/**
 * One streamed part of a section search.
 */
public class SectionSearchResponse extends JsonSerializable {
    public List<SearchResultItem> searchResultItems;
}
