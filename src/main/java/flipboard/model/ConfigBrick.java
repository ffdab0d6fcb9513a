package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * The image of a content guide brick and whether the brick shows the title and author over it.
 */
public class ConfigBrick extends JsonSerializable {
    public String largeURL;
    public int width;
    public int height;
    public boolean showTitle;
    public boolean showAuthor;

    public String getImageURL() {
        return largeURL;
    }
}
