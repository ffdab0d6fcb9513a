// Stand-in for the Barber library (io.sweers.barber): styles a view from its XML attributes through
// the generated X$$Barbershop class of the view's class or of its nearest styled superclass.
package io.sweers.barber;

import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public final class Barber {
    public interface IBarbershop<T> {
        void style(T target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes);
    }

    private static final Map<Class<?>, IBarbershop<Object>> SHOPS = new HashMap<>();

    private Barber() {
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable) {
        style(target, attrs, styleable, 0);
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        IBarbershop<Object> shop = findShop(target.getClass());
        if (shop != null) {
            shop.style(target, attrs, styleable, defStyleAttr, 0);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized IBarbershop<Object> findShop(Class<?> cls) {
        if (SHOPS.containsKey(cls)) {
            return SHOPS.get(cls);
        }
        IBarbershop<Object> shop = null;
        String name = cls.getName();
        // Library classes have no generated shop: the search stops there.
        if (!name.startsWith("android.") && !name.startsWith("java.")) {
            try {
                shop = (IBarbershop<Object>) Class.forName(name + "$$Barbershop").newInstance();
            } catch (ClassNotFoundException e) {
                shop = cls.getSuperclass() == null ? null : findShop(cls.getSuperclass());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create the Barbershop of " + name, e);
            }
        }
        SHOPS.put(cls, shop);
        return shop;
    }
}
