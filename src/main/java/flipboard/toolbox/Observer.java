package flipboard.toolbox;

/**
 * Hears the messages an {@link Observable} sends: the sender, what happened, and the data that
 * goes with it.
 */
public interface Observer<T, M, D> {
    void onNotify(T sender, M message, D data);
}
