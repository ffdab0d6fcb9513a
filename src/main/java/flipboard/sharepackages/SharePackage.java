package flipboard.sharepackages;

import android.net.Uri;

import flipboard.json.JsonSerializable;

/**
 * What one share hands to its target: the item's id, its link and short link, and an image of it.
 * It travels as JSON (the Messenger metadata), without the local image.
 */
public class SharePackage extends JsonSerializable {
    public String id;
    public String sourceURL;
    public String shortURL;
    public transient Uri imageUri;
}
