package kd.bos.limiter.algorithm;

import kd.bos.id.ID;
import kd.bos.limiter.JClient;
import kd.bos.limiter.scene.Scene;
import kd.bos.redis.JedisClient;

/**
 * Sliding window across the cluster: the request times of each account and scene are a Redis
 * sorted set, trimmed to the window, counted and added to in one script.
 */
public class SlidingWindowCluster {

    private static final String LUA = "redis.call('ZREMRANGEBYSCORE', KEYS[1], '-inf', ARGV[2]) " +
            "if redis.call('ZCARD', KEYS[1]) >= tonumber(ARGV[1]) then return 0 end " +
            "redis.call('ZADD', KEYS[1], ARGV[3], ARGV[4]) " +
            "redis.call('PEXPIRE', KEYS[1], ARGV[5]) " +
            "return 1";

    private final Scene scene;
    private final String key;

    public SlidingWindowCluster(Scene scene, String accountId) {
        this.scene = scene;
        this.key = "RATE_LIMITER_SLIDING_WINDOW_" + accountId + "_" + scene.getCode();
    }

    public void allowRequest() {
        long now = System.currentTimeMillis();
        long windowMillis = ThreadCount.windowMillis(scene);
        long ret;
        try (JedisClient jedis = JClient.get()) {
            ret = (long) jedis.eval(LUA, 1, key, Long.toString(scene.getMaxCount()),
                    Long.toString(now - windowMillis), Long.toString(now), now + "_" + ID.genLongId(),
                    Long.toString(windowMillis));
        }
        if (ret != 1) {
            throw ThreadCount.overMaxCount(scene);
        }
    }
}
