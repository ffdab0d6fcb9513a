package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * first_launch_publisher_magazines.json: magazines offered by publishers at first launch.
 */
public class FirstLaunchPublisherMagazines extends JsonSerializable {
    public List<Magazine> magazines;
}
