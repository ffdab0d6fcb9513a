package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A content guide edition: its language and locale, and whether it is the one in use.
 */
public class ConfigEdition extends JsonSerializable {
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;
}
