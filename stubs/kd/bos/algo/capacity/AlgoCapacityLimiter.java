package kd.bos.algo.capacity;

/**
 * Stand-in for the host algo module's capacity limiter interface, which this library implements.
 */
public interface AlgoCapacityLimiter {

    void limit(String sceneNumber, String sceneName, boolean throwExp, long maxCapacity, long actualCapacity,
               String errorMsg);
}
