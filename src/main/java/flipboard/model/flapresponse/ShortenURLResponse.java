package flipboard.model.flapresponse;

/**
 * result is the short link for longUrl.
 */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
    public String longUrl;

    public String getLongUrl() {
        return longUrl;
    }
}
