package flipboard.util;

/**
 * Receives one value when a piece of work is done or an item is found.
 */
public interface Callback<T> {
    void call(T value);
}
