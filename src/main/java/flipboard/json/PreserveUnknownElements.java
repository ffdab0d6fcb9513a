package flipboard.json;

import java.util.Map;

/**
 * A model that keeps the JSON elements matching none of its fields, and writes them back out.
 */
public interface PreserveUnknownElements {
    Map<String, Object> getUnknownElements();

    void setUnknownElements(Map<String, Object> unknownElements);
}
