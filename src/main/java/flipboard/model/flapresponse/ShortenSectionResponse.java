package flipboard.model.flapresponse;

/**
 * result is the short link to the section, permalink its long form.
 */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public String permalink;

    public String getPermalink() {
        return permalink;
    }
}
