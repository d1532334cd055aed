package kd.bos.limiter.algorithm;

import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

/**
 * Fixed window in the current thread: at most maxCount requests in each window of windowTime,
 * counted in the thread's ThreadTruck.
 */
public class FixedWindowThread extends ThreadCount {

    public FixedWindowThread(Scene scene) {
        super(scene);
    }

    @Override
    public void check() {
        long now = System.currentTimeMillis();
        Object windowStart = ThreadTruck.get(threadKey("window_start"));
        if (windowStart == null || now - (Long) windowStart >= windowMillis(scene)) {
            ThreadTruck.put(threadKey("window_start"), now);
            setCountIntoThread(0L);
        }
        long count = getCountInThread();
        if (count >= scene.getMaxCount()) {
            throw overMaxCount(scene);
        }
        setCountIntoThread(count + 1);
    }
}
