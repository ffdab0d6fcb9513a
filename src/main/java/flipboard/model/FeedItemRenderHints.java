/*
 * Render hints for a feed item: a header background color defaulting to "000000", a preferred
 * layout style, and a header image.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class FeedItemRenderHints extends JsonSerializable {

	public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";

	public String headerBackgroundColor = "000000";
	public String preferredLayoutStyle;
	public Image headerImage;
}
