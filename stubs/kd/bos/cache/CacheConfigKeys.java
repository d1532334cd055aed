package kd.bos.cache;

/**
 * Stand-in for the host platform's CacheConfigKeys: names the system property that holds a Redis
 * URL, "redis.sessionless.url" by default and "redis.sessionless.url.&lt;region&gt;" for a region.
 */
public class CacheConfigKeys {

    public static String getSessionlessConfigKey(String region) {
        return region == null ? "redis.sessionless.url" : "redis.sessionless.url." + region;
    }
}
