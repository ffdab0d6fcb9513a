/*
 * Keeps objects as one file per key in a fixed directory, leaving the file format to the supplied
 * Serializer. save, load and delete all encode the key the same way before resolving it against
 * the directory, so a given key always reaches the same file; clear removes the directory as a
 * whole.
 */
package flipboard.toolbox.persist;

import flipboard.toolbox.JavaUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

/**
 * Persists data using a {@link Serializer} to files in the directory specified in the constructor.
 */
public class DiskPersister implements Persister {
    private final File directory;
    private final Serializer serializer;

    public DiskPersister(File directory, Serializer serializer) {
        this.directory = directory;
        this.serializer = serializer;
    }

    @Override
    public final void save(String key, Object object) {
        key = encodeKey(key);
        serializer.write(new File(directory, key), object);
    }

    @Override
    public final <T> T load(String key, Type type) {
        key = encodeKey(key);
        return serializer.read(new File(directory, key), type);
    }

    @Override
    public final void delete(String key) {
        key = encodeKey(key);
        new File(directory, key).delete();
    }

    /**
     * Percent-encodes the key so "a/b" becomes the single file name "a%2Fb" rather than a subpath.
     * Every Java runtime must support UTF-8, so the catch only logs and keeps the raw key.
     */
    private static String encodeKey(String key) {
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return key;
    }

    public final void clear() {
        JavaUtil.deleteRecursively(directory);
    }
}
