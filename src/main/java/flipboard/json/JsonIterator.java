package flipboard.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Reads a stream of JSON values (one after another, as updateFeed sends them) item by item.
 * A value that does not fit the type gives null and the next value is read; a stream that is not
 * JSON ends the iteration.
 */
public class JsonIterator<T> {
    private final JsonReader reader;
    private final Type type;
    private boolean done;

    JsonIterator(JsonReader reader, Type type) {
        this.reader = reader;
        this.type = type;
        reader.setLenient(true);
    }

    public boolean hasNext() {
        if (!done) {
            try {
                done = reader.peek() == JsonToken.END_DOCUMENT;
            } catch (IOException e) {
                e.printStackTrace();
                done = true;
            }
            if (done) {
                close();
            }
        }
        return !done;
    }

    public T next() {
        JsonElement element;
        try {
            element = new JsonParser().parse(reader);
        } catch (JsonParseException e) {
            e.printStackTrace();
            done = true;
            close();
            return null;
        }
        try {
            return JsonSerializationWrapper.gson.fromJson(element, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException ignored) {
        }
    }
}
