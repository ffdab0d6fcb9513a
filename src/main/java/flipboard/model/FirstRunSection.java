package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A section offered at first launch. maskImageName and selectedImageName name the category
 * picker's images.
 */
public class FirstRunSection extends JsonSerializable {
    public String remoteid;
    public String title;
    public String description;
    public String imageURL;
    public String feedType;
    public String position;
    public boolean preselected;
    public String maskImageName;
    public String selectedImageName;
}
