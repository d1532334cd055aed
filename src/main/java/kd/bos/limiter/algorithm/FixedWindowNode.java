package kd.bos.limiter.algorithm;

import kd.bos.limiter.scene.Scene;

/**
 * Fixed window in this JVM: at most maxCount requests in each window of windowTime, shared by all
 * threads. A window starts with the first request after the previous one ended.
 */
public class FixedWindowNode {

    private final Scene scene;
    private long windowStart;
    private long count;

    public FixedWindowNode(Scene scene) {
        this.scene = scene;
    }

    public synchronized void allowRequest() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= ThreadCount.windowMillis(scene)) {
            windowStart = now;
            count = 0;
        }
        if (count >= scene.getMaxCount()) {
            throw ThreadCount.overMaxCount(scene);
        }
        count++;
    }
}
