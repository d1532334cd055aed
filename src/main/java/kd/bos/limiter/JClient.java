package kd.bos.limiter;

import kd.bos.limiter.impl.ClusterConcurrencyLimiter;
import kd.bos.redis.JedisClient;

/**
 * The limiter's Redis client, the same one ClusterConcurrencyLimiter uses.
 */
public class JClient {

    public static JedisClient get() {
        return ClusterConcurrencyLimiter.getJedisClient();
    }
}
