package kd.bos.limiter.algorithm;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;

/**
 *  @description: 计数器，用于进程内的总量限制器
 **/
public class Counter extends ThreadCount  {

    /**
     * The scene supplies the per-thread maximum that check() compares against.
     */
    public Counter(Scene scene) {
        super(scene);
    }

    @Override
    public void check() {

        long maxCount = scene.getMaxCount();
        long accessCount = getCountInThread();
        // The count is compared before it is incremented. With maxCount 3, the first three calls
        // in a thread pass and the fourth throws. A rejected call leaves the count unchanged.
        if (accessCount >= scene.getMaxCount()){
            String msg = "Operate was terminated by Limiter. code: " + scene.getCode() +
                    ", maxCount: " + maxCount;

            EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
            throw new KDException(BosErrorCode.limitOverMaxCount, msg);
        }
        accessCount++;
        setCountIntoThread(accessCount);
    }
}
