package kd.bos.limiter.algorithm;

import kd.bos.limiter.JClient;
import kd.bos.limiter.scene.Scene;
import kd.bos.redis.JedisClient;

/**
 * Fixed window across the cluster: one Redis counter per account and scene, checked and counted in
 * one script and expiring with its window.
 */
public class FixedWindowCluster {

    private static final String LUA = "local count = tonumber(redis.call('GET', KEYS[1]) or '0') " +
            "if count >= tonumber(ARGV[1]) then return 0 end " +
            "if redis.call('INCR', KEYS[1]) == 1 then redis.call('PEXPIRE', KEYS[1], ARGV[2]) end " +
            "return 1";

    private final Scene scene;
    private final String key;

    public FixedWindowCluster(Scene scene, String accountId) {
        this.scene = scene;
        this.key = "RATE_LIMITER_FIXED_WINDOW_" + accountId + "_" + scene.getCode();
    }

    public void allowRequest() {
        long ret;
        try (JedisClient jedis = JClient.get()) {
            ret = (long) jedis.eval(LUA, 1, key, Long.toString(scene.getMaxCount()),
                    Long.toString(ThreadCount.windowMillis(scene)));
        }
        if (ret != 1) {
            throw ThreadCount.overMaxCount(scene);
        }
    }
}
