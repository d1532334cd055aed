package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the host platform's RedisFactory: one Jedis pool per Redis URL
 * (redis://host:port[/db]).
 */
public class RedisFactory {

    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        if (url == null) {
            throw new IllegalStateException("No Redis URL is set.");
        }
        return new JedisClient(POOLS.computeIfAbsent(url, JedisPool::new).getResource());
    }
}
