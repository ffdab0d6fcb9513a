package flipboard.toolbox.persist;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Writes an object to a file and reads it back as the given type.
 */
public interface Serializer {
    void write(File file, Object object);

    <T> T read(File file, Type type);
}
