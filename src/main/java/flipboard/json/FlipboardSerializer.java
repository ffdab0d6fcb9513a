package flipboard.json;

import java.io.File;
import java.lang.reflect.Type;

import flipboard.toolbox.persist.Serializer;

/**
 * Stores disk-cache entries as JSON files. A file that is missing or cannot be read gives null.
 */
public class FlipboardSerializer implements Serializer {
    @Override
    public void write(File file, Object object) {
        JsonSerializationWrapper.writeJson(object, file);
    }

    @Override
    public <T> T read(File file, Type type) {
        if (!file.exists()) {
            return null;
        }
        return JsonSerializationWrapper.readJson(file, type);
    }
}
