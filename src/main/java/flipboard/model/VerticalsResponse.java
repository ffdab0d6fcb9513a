package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class VerticalsResponse extends JsonSerializable {
    public List<ConfigSection> verticals;
}
