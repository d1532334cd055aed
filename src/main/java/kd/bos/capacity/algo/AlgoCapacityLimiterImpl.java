/*
 * Adapts the algorithm module's capacity-limit hook to the shared limiter. Each call builds a new
 * scene and passes it to CapacityLimiter.limit, together with the measured size and the message.
 */
package kd.bos.capacity.algo;

import kd.bos.algo.capacity.AlgoCapacityLimiter;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;

public class AlgoCapacityLimiterImpl implements AlgoCapacityLimiter {
    /**
     * @see AlgoCapacityLimiter#limit(String, String, boolean, long, long, String)
     */
    @Override
    public void limit(String sceneNumber, String sceneName, boolean throwExp, long maxCapacity, long actualCapacity,
                      String errorMsg) {
        // Scenes built here are always platform scenes that record stack traces. The caller
        // chooses only the throw flag.
        CapacityScene scene = new CapacityScene(sceneNumber, sceneName, maxCapacity, throwExp, true, true);
        CapacityLimiter.limit(scene, actualCapacity, errorMsg);
    }
}
