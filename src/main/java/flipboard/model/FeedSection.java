/*
 * Describes a feed section's metadata, including title, images, author and magazine details, and
 * the service and remote ids it maps to. Apart from one image accessor the class is plain fields.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.service.Section;

public class FeedSection {
	public String feedType;
	public String title;
	public String description;

	public Image image;
	public Image brick;

	public String ecommerceCheckoutURL;

	public Image mastheadLogoDark;
	public Image mastheadLogoLight;

	public String noContentDisplayStyle;

	public boolean isBlockingAuthor;
	public boolean enumerated;

	public Image authorImage;
	public String authorDisplayName;
	public String authorUsername;
	public String partnerId;
	public Section.MagazineVisibility magazineVisibility;
	public Author author;
	public boolean magazineContributorsCanInviteOthers;
	public String campaignTarget;
	public String magazineTarget;

	public Image tileImage;

	public String service;
	public String remoteid;
	public String unreadRemoteid;
	public String contentService;
	public String userid;

	public boolean shouldWaitForSidebar;
	public boolean showLogotypeImage;
	public String verifiedType;
	public String socialId;
	public String type;

	/**
	 * Gson maps the JSON key "private", a reserved Java word, onto this field.
	 */
	@SerializedName("private")
	public boolean _private;

	/**
	 * Returns the main image's getImage() value, or null when no image is set.
	 */
	public String getImage() {
		return image != null ? image.getImage() : null;
	}
}
