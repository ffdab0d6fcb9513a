package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * The article behind a magazine item: its URL, the template it is laid out with and the partner.
 */
public class FeedArticle extends JsonSerializable {
    public String url;
    public String templatePath;
    public String partnerID;
}
