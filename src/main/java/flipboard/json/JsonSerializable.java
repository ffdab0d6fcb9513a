package flipboard.json;

/**
 * Base class of the JSON models: toString() gives the object as JSON.
 */
public abstract class JsonSerializable {
    @Override
    public String toString() {
        return JsonSerializationWrapper.toJson(this);
    }
}
