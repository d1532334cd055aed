package kd.bos.limiter.conf;

/**
 * Limiter settings, read from JVM options with defaults.
 */
public class RateLimiterConfig {

    /**
     * "-Dlimiter.hashExpireTime=3600": seconds a cluster lock hash lives after its last acquire,
     * default 3600.
     */
    public static int getHashExpireTime() {
        return Integer.getInteger("limiter.hashExpireTime", 3600);
    }

    /**
     * "-Dlimiter.logSlow=true": whether slow cluster operations are recorded, default true.
     */
    public static boolean isLogSlow() {
        return Boolean.parseBoolean(System.getProperty("limiter.logSlow", "true"));
    }

    /**
     * "-Dlimiter.slowRecordExpireTime=600": seconds a slow record is kept, default 600.
     */
    public static int getSlowRecordExpireTime() {
        return Integer.getInteger("limiter.slowRecordExpireTime", 600);
    }

    /**
     * "-Dlimiter.cacheMaxSize=10000": maximum entries of one node concurrency cache, default 10000.
     */
    public static int getCacheMaxSize() {
        return Integer.getInteger("limiter.cacheMaxSize", 10000);
    }

    /**
     * "-Dlimiter.concurrentMapMaxSize=10000": maximum number of node concurrency caches, default
     * 10000.
     */
    public static int getConcurrentMapMaxSize() {
        return Integer.getInteger("limiter.concurrentMapMaxSize", 10000);
    }
}
