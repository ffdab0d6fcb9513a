package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * A first-launch section added at index when any of the conditions matches the device.
 */
public class ConditionalSection extends JsonSerializable {
    public Conditions conditions;
    public int index;
    public FirstRunSection section;

    public static class Conditions extends JsonSerializable {
        public List<String> devices;
        public List<String> brands;
        public List<String> locales;
        public List<String> manufacturers;
    }
}
