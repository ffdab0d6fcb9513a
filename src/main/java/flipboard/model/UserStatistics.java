package flipboard.model;

import flipboard.json.JsonSerializable;

public class UserStatistics extends JsonSerializable {
    public int contributed_magazine_count;
    public int magazine_contributor_count;
}
