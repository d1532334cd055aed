package kd.bos.monitor.sdk;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's monitoring counter: counts in memory, one child counter per set
 * of label values.
 */
public class KDCounter {

    private final String name;
    private final AtomicLong count = new AtomicLong();
    private final Map<String, KDCounter> children = new ConcurrentHashMap<>();

    private KDCounter(String name) {
        this.name = name;
    }

    public static KDCounter build(String name, String desc) {
        return new KDCounter(name);
    }

    public static KDCounter build(String name, String desc, String[] labelNames) {
        return new KDCounter(name);
    }

    public KDCounter labels(String... values) {
        return children.computeIfAbsent(Arrays.toString(values), k -> new KDCounter(name));
    }

    public void inc() {
        count.incrementAndGet();
    }

    public long get() {
        return count.get();
    }
}
