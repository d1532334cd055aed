/*
 * Counts calls on the current thread and throws overMaxCount once the stored count reaches the
 * scene's maximum; otherwise it saves the count plus one.
 */
package kd.bos.limiter.algorithm;

import kd.bos.limiter.scene.Scene;

/**
 *  @description: 计数器，用于进程内的总量限制器
 **/
public class Counter extends ThreadCount  {

    public Counter(Scene scene) {
        super(scene);
    }

    @Override
    public void check() {

        long accessCount = getCountInThread();
        if (accessCount >= scene.getMaxCount()){
            throw overMaxCount(scene);
        }
        accessCount++;
        setCountIntoThread(accessCount);
    }
}
