package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's ThreadTruck: a key/value store of the current thread that lasts
 * one thread life cycle.
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    static void clear() {
        VALUES.remove();
    }
}
