package flipboard.service;

import flipboard.json.JsonSerializationWrapper;

import java.util.Collections;
import java.util.Map;

/**
 * The metadata of an account as older versions stored it: a JSON object of settings.
 */
class MetaData {
    final Account account;
    private Map<String, Object> data = Collections.emptyMap();

    MetaData(Account account) {
        this.account = account;
    }

    final void parse(byte[] bytes) {
        Map<String, Object> parsed = bytes != null ? JsonSerializationWrapper.fromJson(bytes, Map.class) : null;
        if (parsed != null) {
            data = parsed;
        }
    }

    final Map<String, Object> getData() {
        return data;
    }
}
