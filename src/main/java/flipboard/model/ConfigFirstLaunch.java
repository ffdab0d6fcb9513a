package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * The first-launch configuration: the sections every new user gets and those offered to choose
 * from.
 */
public class ConfigFirstLaunch extends JsonSerializable {
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
    public List<FirstRunSection> SectionsToChooseFrom;
}
