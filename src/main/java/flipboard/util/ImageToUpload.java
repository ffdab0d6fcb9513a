package flipboard.util;

/**
 * A local image to upload: the file at path, sent under filename (a URL reserved for it, or
 * null for none).
 */
public class ImageToUpload {
    public final String path;
    public final String filename;

    public ImageToUpload(String path, String filename) {
        this.path = path;
        this.filename = filename;
    }
}
