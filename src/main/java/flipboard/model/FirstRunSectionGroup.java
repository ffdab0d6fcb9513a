/*
 * Maps a JSON group of first-run sections under a shared title and image URL.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class FirstRunSectionGroup extends JsonSerializable {
    public String imageURL;
    public String title;
    public List<FirstRunSection> sections;
}
