package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's ID generator: unique longs, from the start time in
 * milliseconds shifted left and counted up.
 */
public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
