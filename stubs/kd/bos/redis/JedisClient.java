package kd.bos.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the host platform's JedisClient: one pooled connection to a real Redis through
 * Jedis; close() returns it to its pool.
 */
public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public long hlen(String key) {
        return jedis.hlen(key);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public long hdel(String key, String... fields) {
        return jedis.hdel(key, fields);
    }

    public Object eval(String script, int keyCount, String... params) {
        return jedis.eval(script, keyCount, params);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    public Double zscore(String key, String member) {
        return jedis.zscore(key, member);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
