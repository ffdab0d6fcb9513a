// Stand-in for the Barber library (io.sweers.barber): the set of already styled targets kept by the
// generated $$Barbershop classes, held weakly so styled views can be collected.
package io.sweers.barber;

import java.util.Map;
import java.util.WeakHashMap;

public class WeakHashSet {
    private final Map<Object, Boolean> map = new WeakHashMap<>();

    public boolean add(Object o) {
        return map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }
}
