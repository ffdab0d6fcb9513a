/*
 * Wraps a List and forwards every List method to it unchanged, after first comparing the calling
 * thread with the thread that ran the constructor. A mismatch does not stop the call: checkThread
 * submits an "unwanted" usage event and logs an error, and then the delegated operation runs
 * anyway. The only state is the creator-thread reference and the wrapped list. subList returns a
 * new wrapper whose accepted thread is whichever thread called subList.
 */
package flipboard.gui.section;

import android.os.Looper;

import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A {@link List} wrapper class that checks that its methods are only used from one single thread.
 *
 * @param <E> the type for the contained elements.
 */
public class ListSingleThreadWrapper<E> implements List<E> {
    /**
     * A weak reference does not keep the creator thread reachable, and get() yields null once that
     * thread has been collected, in which case the comparison in checkThread no longer matches any
     * thread.
     */
    private final WeakReference<Thread> creatorThread;
    /**
     * Assigned directly, not copied, so changes made through the wrapper and through any other
     * reference to this list are seen by both.
     */
    private final List<E> wrappedList;

    public ListSingleThreadWrapper(List<E> toWrap) {
        // The thread that constructs the wrapper becomes the only one checkThread accepts without
        // reporting.
        creatorThread = new WeakReference<>(Thread.currentThread());
        wrappedList = toWrap;
    }

    // Reports and logs a call made from a thread other than the one that created this wrapper
    private void checkThread(String methodName) {
        Thread thread = creatorThread.get();
        // This is a reference comparison on the Thread object, so two threads with the same name
        // still count as different.
        if (Thread.currentThread() != thread) {
            // The message names both the calling thread and the main looper thread, so the log
            // shows whether the offending call came from the main thread.
            String message = "Called " + methodName + " from wrong thread. Current thread = " + Thread.currentThread().getName() + ". Main looper thread = " + Looper.getMainLooper().getThread().getName();
            // Colons are replaced in the event detail, so the label "ListSingleThread:add object"
            // is submitted as "checkThread_ListSingleThread_add object".
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "checkThread_" + methodName.replace(":", "_"));
            // Nothing is thrown here, so the caller's list operation still goes ahead after the
            // report.
            Log.mainLog.error(message);
        }
    }

    //
    //Overrides that delegate to the wrapped list and check that we are calling them from the correct thread.
    //

    @Override
    public Iterator<E> iterator() {
        checkThread("ListSingleThread:iterator");
        // The iterator comes straight from the wrapped list, so later next or remove calls made on
        // it do not pass through checkThread.
        return wrappedList.iterator();
    }

    @Override
    public void add(int location, E object) {
        checkThread("ListSingleThread:add int object");
        wrappedList.add(location, object);
    }

    @Override
    public boolean add(E object) {
        checkThread("ListSingleThread:add object");
        return wrappedList.add(object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        // Both addAll overloads use the same label, so their reports cannot be told apart.
        checkThread("ListSingleThread:addAll");
        return wrappedList.addAll(location, collection);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        checkThread("ListSingleThread:addAll");
        return wrappedList.addAll(collection);
    }

    @Override
    public void clear() {
        checkThread("ListSingleThread:clear");
        wrappedList.clear();
    }

    @Override
    public boolean contains(Object object) {
        checkThread("ListSingleThread:contains");
        return wrappedList.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        checkThread("ListSingleThread:containsAll");
        return wrappedList.containsAll(collection);
    }

    @Override
    public E get(int location) {
        checkThread("ListSingleThread:get");
        return wrappedList.get(location);
    }

    @Override
    public int indexOf(Object object) {
        checkThread("ListSingleThread:indexOf");
        return wrappedList.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        checkThread("ListSingleThread:isEmpty");
        return wrappedList.isEmpty();
    }

    @Override
    public int lastIndexOf(Object object) {
        checkThread("ListSingleThread:lastIndexOf");
        return wrappedList.lastIndexOf(object);
    }

    @Override
    public ListIterator<E> listIterator() {
        // Both listIterator overloads report under one label, spelled with a capital L.
        checkThread("ListSingleThread:ListIterator");
        return wrappedList.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        checkThread("ListSingleThread:ListIterator");
        return wrappedList.listIterator(location);
    }

    @Override
    public E remove(int location) {
        checkThread("ListSingleThread:remove int");
        return wrappedList.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        checkThread("ListSingleThread:remove object");
        return wrappedList.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        checkThread("ListSingleThread:removeAll");
        return wrappedList.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        checkThread("ListSingleThread:retainAll");
        return wrappedList.retainAll(collection);
    }

    @Override
    public E set(int location, E object) {
        checkThread("ListSingleThread:set");
        return wrappedList.set(location, object);
    }

    @Override
    public int size() {
        checkThread("ListSingleThread:size");
        return wrappedList.size();
    }

    @Override
    public List<E> subList(int start, int end) {
        checkThread("ListSingleThread:subList");
        // The sub-range is wrapped again and stays backed by the wrapped list. For example,
        // subList(1, 3) of [a, b, c, d] gives a wrapper over [b, c], and this new wrapper accepts
        // the thread that called subList.
        return new ListSingleThreadWrapper<>(wrappedList.subList(start, end));
    }

    @Override
    public Object[] toArray() {
        checkThread("ListSingleThread:toArray");
        return wrappedList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        // The rules for filling or replacing the passed array are those of the wrapped list's own
        // toArray.
        checkThread("ListSingleThread:toArray");
        return wrappedList.toArray(array);
    }
}
