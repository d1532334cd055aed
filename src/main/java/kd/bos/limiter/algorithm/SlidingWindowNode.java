package kd.bos.limiter.algorithm;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.limiter.scene.Scene;

/**
 * Sliding window in this JVM: at most maxCount requests in the last windowTime before now, from
 * the times of the requests let through.
 */
public class SlidingWindowNode {

    private final Scene scene;
    private final Deque<Long> times = new ArrayDeque<>();

    public SlidingWindowNode(Scene scene) {
        this.scene = scene;
    }

    public synchronized void allowRequest() {
        long now = System.currentTimeMillis();
        removeExpired(now);
        if (times.size() >= scene.getMaxCount()) {
            throw ThreadCount.overMaxCount(scene);
        }
        times.addLast(now);
    }

    /**
     * Drops the request times that have left the window; RequestsCleaner calls it.
     */
    synchronized void removeExpired(long now) {
        removeExpired(times, now - ThreadCount.windowMillis(scene));
    }

    /**
     * Drops the times, oldest first, that are not after windowStart.
     */
    static void removeExpired(Deque<Long> times, long windowStart) {
        while (!times.isEmpty() && times.peekFirst() <= windowStart) {
            times.pollFirst();
        }
    }

    synchronized int size() {
        return times.size();
    }
}
