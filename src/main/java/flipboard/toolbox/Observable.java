package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's observer pattern: observers added here hear every message sent with notifyObservers,
 * in the order they were added. The list is copied on write, so an observer may add or remove
 * observers (itself too) while a message is being delivered, and any thread may send.
 */
public class Observable<T, M, D> {
    private final List<Observer<T, M, D>> observers = new CopyOnWriteArrayList<>();

    public void addObserver(Observer<T, M, D> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<T, M, D> observer) {
        observers.remove(observer);
    }

    public int getObserverCount() {
        return observers.size();
    }

    /** The sender the observers are told about: this observable itself, or a proxy's owner. */
    @SuppressWarnings("unchecked")
    protected T getSender() {
        return (T) this;
    }

    public void notifyObservers(M message, D data) {
        T sender = getSender();
        for (Observer<T, M, D> observer : observers) {
            observer.onNotify(sender, message, data);
        }
    }

    /**
     * Lets an object that cannot extend Observable keep observers: they are told the owner as
     * the sender.
     */
    public static class Proxy<T, M, D> extends Observable<T, M, D> {
        private final T owner;

        public Proxy(T owner) {
            this.owner = owner;
        }

        @Override
        protected T getSender() {
            return owner;
        }
    }
}
