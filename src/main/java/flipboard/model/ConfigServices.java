package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * services.json: the services, and apart from them the read-later services.
 */
public class ConfigServices extends JsonSerializable {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;
}
