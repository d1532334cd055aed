package kd.bos.limiter.algorithm;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

/**
 * Sliding window in the current thread: at most maxCount requests in the last windowTime before
 * now, the request times kept in the thread's ThreadTruck.
 */
public class SlidingWindowThread extends ThreadCount {

    public SlidingWindowThread(Scene scene) {
        super(scene);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void check() {
        long now = System.currentTimeMillis();
        Deque<Long> times = (Deque<Long>) ThreadTruck.get(threadKey("request_times"));
        if (times == null) {
            times = new ArrayDeque<>();
            ThreadTruck.put(threadKey("request_times"), times);
        }
        SlidingWindowNode.removeExpired(times, now - windowMillis(scene));
        if (times.size() >= scene.getMaxCount()) {
            throw overMaxCount(scene);
        }
        times.addLast(now);
    }
}
