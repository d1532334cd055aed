package kd.bos.limiter.algorithm;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

/**
 * Base of the limiters that keep their count in the current thread's ThreadTruck, so a count lasts
 * one thread life cycle.
 */
public abstract class ThreadCount {

    protected Scene scene;

    public ThreadCount(Scene scene) {
        this.scene = scene;
    }

    /**
     * Throws KDException(limitOverMaxCount) when the request is over the scene's limit, else
     * counts it.
     */
    public abstract void check();

    public void allowRequest() {
        check();
    }

    /**
     * This scene's count in the current thread, 0 when none was kept yet.
     */
    protected long getCountInThread() {
        Object count = ThreadTruck.get(threadKey("count"));
        return count == null ? 0L : (Long) count;
    }

    protected void setCountIntoThread(long count) {
        ThreadTruck.put(threadKey("count"), count);
    }

    protected String threadKey(String name) {
        return "limiter." + name + "." + scene.getCode();
    }

    /**
     * Reports the limit event and builds the exception that a request over maxCount gets.
     */
    static KDException overMaxCount(Scene scene) {
        String msg = "Operate was terminated by Limiter. code: " + scene.getCode() +
                ", maxCount: " + scene.getMaxCount();
        EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
        return new KDException(BosErrorCode.limitOverMaxCount, msg);
    }

    static long windowMillis(Scene scene) {
        return scene.getWindowTimeUnit().toMillis(scene.getWindowTime());
    }
}
