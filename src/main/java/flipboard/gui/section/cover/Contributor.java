package flipboard.gui.section.cover;

import flipboard.model.Image;

/**
 * A person who contributes to a magazine, as its cover shows them.
 */
public class Contributor {
    public final String name;
    public final Image image;

    public Contributor(String name, Image image) {
        this.name = name;
        this.image = image;
    }
}
