package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * An entry of config.json's Pins.
 */
public class PinWrapper extends JsonSerializable {
}
