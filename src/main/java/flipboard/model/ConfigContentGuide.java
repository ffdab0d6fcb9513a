package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * contentGuide.json: the groups of sections to explore and the content guide editions.
 */
public class ConfigContentGuide extends JsonSerializable {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
