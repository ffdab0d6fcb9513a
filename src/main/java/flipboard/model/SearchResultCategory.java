package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * Search results of one category (e.g. "topic", "magazine", "profile").
 */
public class SearchResultCategory extends JsonSerializable {
    public String category;
    public List<SearchResultItem> searchResultItems;
}
