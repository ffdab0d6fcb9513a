package flipboard.toolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pool of objects kept for reuse, one pile per key. Each pile holds at most capacityPerKey
 * objects; more are dropped. Objects that are Recyclable hear when they go in and come out.
 */
public class RecycleBin<K> {
    public interface Recyclable {
        void onAddToBin(RecycleBin recycleBin);

        void onRemoveFromBin(RecycleBin recycleBin);
    }

    private final Map<K, List<Object>> piles;
    private final int capacityPerKey;

    public RecycleBin(int keyCount, int capacityPerKey) {
        piles = new HashMap<>(keyCount);
        this.capacityPerKey = capacityPerKey;
    }

    /** The object last put under the key, taken out of the pool; null when the pile is empty. */
    public synchronized <T> T obtain(K key, Class<T> type) {
        List<Object> pile = piles.get(key);
        if (pile == null || pile.isEmpty()) {
            return null;
        }
        Object item = pile.remove(pile.size() - 1);
        if (item instanceof Recyclable) {
            ((Recyclable) item).onRemoveFromBin(this);
        }
        return type.cast(item);
    }

    public synchronized void recycle(K key, Object item) {
        List<Object> pile = piles.get(key);
        if (pile == null) {
            pile = new ArrayList<>(capacityPerKey);
            piles.put(key, pile);
        }
        if (pile.size() < capacityPerKey) {
            pile.add(item);
            if (item instanceof Recyclable) {
                ((Recyclable) item).onAddToBin(this);
            }
        }
    }
}
