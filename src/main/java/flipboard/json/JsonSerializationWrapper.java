package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the models as JSON (Gson: keys are the field names or their @SerializedName,
 * transient fields are skipped). Reading never throws: what cannot be read gives null.
 */
public class JsonSerializationWrapper {
    static final Charset UTF_8 = Charset.forName("UTF-8");
    static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new UnknownElementsFactory()).create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Writes without closing, so several values can follow one another in the stream.
     */
    public static void writeJson(Object object, OutputStream outputStream) {
        try {
            Writer writer = new OutputStreamWriter(outputStream, UTF_8);
            gson.toJson(object, writer);
            writer.flush();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
    }

    public static void writeJson(Object object, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            writeJson(object, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : read(new StringReader(json), type);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return fromJson(new ByteArrayInputStream(json), type);
    }

    public static <T> T fromJson(byte[] json, TypeDescriptor<T> descriptor) {
        return read(new InputStreamReader(new ByteArrayInputStream(json), UTF_8), descriptor.type);
    }

    public static <T> T fromJson(InputStream json, Class<T> type) {
        return read(new InputStreamReader(json, UTF_8), type);
    }

    public static <T> T readJson(File file, Type type) {
        try (InputStream in = new FileInputStream(file)) {
            return read(new InputStreamReader(in, UTF_8), type);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static <T> T read(Reader json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> JsonIterator<T> createIterator(InputStream json, Class<T> type) {
        return new JsonIterator<>(new JsonReader(new InputStreamReader(json, UTF_8)), type);
    }

    /**
     * Gives a {@link PreserveUnknownElements} model the elements no field of it takes (as Gson
     * JsonElements, so they are written back unchanged) and writes them back beside its fields.
     */
    static class UnknownElementsFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
            if (!PreserveUnknownElements.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            final Set<String> known = new HashSet<>();
            for (Class<?> c = typeToken.getRawType(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                        continue;
                    }
                    SerializedName name = field.getAnnotation(SerializedName.class);
                    known.add(name != null ? name.value() : field.getName());
                }
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    JsonElement tree = delegate.toJsonTree(value);
                    Map<String, Object> unknown = value == null ? null : ((PreserveUnknownElements) value).getUnknownElements();
                    if (unknown != null && tree.isJsonObject()) {
                        for (Map.Entry<String, Object> entry : unknown.entrySet()) {
                            if (!tree.getAsJsonObject().has(entry.getKey())) {
                                tree.getAsJsonObject().add(entry.getKey(), gson.toJsonTree(entry.getValue()));
                            }
                        }
                    }
                    gson.toJson(tree, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = new JsonParser().parse(in);
                    T value = delegate.fromJsonTree(tree);
                    if (value != null && tree.isJsonObject()) {
                        Map<String, Object> unknown = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
                            if (!known.contains(entry.getKey())) {
                                unknown.put(entry.getKey(), entry.getValue());
                            }
                        }
                        if (!unknown.isEmpty()) {
                            ((PreserveUnknownElements) value).setUnknownElements(unknown);
                        }
                    }
                    return value;
                }
            };
        }
    }
}
