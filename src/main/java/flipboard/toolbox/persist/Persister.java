package flipboard.toolbox.persist;

import java.lang.reflect.Type;

/**
 * Stores objects under string keys so they can be loaded again later.
 */
public interface Persister {
    void save(String key, Object object);

    <T> T load(String key, Type type);

    void delete(String key);
}
