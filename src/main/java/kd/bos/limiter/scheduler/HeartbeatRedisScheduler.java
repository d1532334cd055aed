package kd.bos.limiter.scheduler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.JClient;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled task thread, run every 5 seconds by default.
 * The tasks are stored in a thread-safe ConcurrentHashMap whose key is the Redis key plus hash key
 * and whose value is the hash value plus the time it was added.
 * <p>
 * The scheduler thread is started lazily when the first task is added.
 */

public class HeartbeatRedisScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatRedisScheduler.class);

    /**
     * LUA script, used to atomically manipulate Redis Hash
     */
    public static final String LUA = "if redis.call('HEXISTS', KEYS[1], ARGV[1]) == 1 " +
            "then redis.call('HSET', KEYS[1], ARGV[1], ARGV[2]) " +
            "return 1 else return 0 end";

    /**
     * Storing records that are executing
     *
     * RedisKey + HashKey  -> HashValue + Time
     */
    public static final ConcurrentHashMap<Key, Value> EXECUTING_TASKS = new ConcurrentHashMap<>();

    private HeartbeatRedisScheduler() {
        // While Holder is initializing, INSTANCE is still null, so the first construction passes.
        // Any later construction throws.
        if (Holder.INSTANCE != null) {
            throw new IllegalStateException("Already initialized.");
        }

        // A single thread means entries are processed one at a time. The default thread factory
        // creates a non-daemon thread.
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);

        service.scheduleWithFixedDelay(() -> {
            // The ConcurrentHashMap iterator is weakly consistent. Concurrent add or remove calls
            // never throw ConcurrentModificationException, and iterator.remove is supported.
            Iterator<Map.Entry<Key, Value>> iterator = EXECUTING_TASKS.entrySet().iterator();
            while (iterator.hasNext()) {
                try {
                    Map.Entry<Key, Value> entry = iterator.next();

                    // Check for timeout
                    long now = Instant.now().toEpochMilli();
                    long timestamp = entry.getValue().getInstant().toEpochMilli();
                    // Age is measured from the last add() for this key. With the default of 300
                    // minutes, entries older than 18,000,000 ms are dropped without touching
                    // Redis.
                    if (now - timestamp > getTimeout() * 60L * 1000) {
                        iterator.remove();
                        continue;
                    }

                    // Skip entries added too recently to need an update
                    if (now - timestamp < getSendTimeThreshold() * 1000L) {
                        continue;
                    }

                    String originalHashValue = entry.getValue().getHashValue();

                    // Update Value
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // Invalid JSON is dropped and always logged. Valid JSON that fails to map
                        // below goes to the outer catch instead, and that entry is retried next
                        // pass.
                        objectMapper.readTree(originalHashValue);
                    } catch (Exception e) {
                        LOGGER.error("This is a wrong Json. Value = " + originalHashValue);
                        iterator.remove();
                        continue;
                    }
                    TmpTableInstanceDetail hashValue = objectMapper.readValue(originalHashValue, TmpTableInstanceDetail.class);
                    hashValue.setTimestamp(System.currentTimeMillis());
                    String updatedValue = objectMapper.writeValueAsString(hashValue);

                    try {
                        long ret;
                        // Execute update only if the hash field still exists
                        try (JedisClient jedis = JClient.get()) {
                            ret = (long) jedis.eval(LUA,
                                    1,
                                    entry.getKey().getRedisKey(),
                                    entry.getKey().getHashKey(),
                                    updatedValue);
                        }
                        // 0 means the hash field is gone, so the heartbeat stops.
                        if (ret == 0) {
                            iterator.remove();
                        }
                    } finally {
                        // The sleep runs after every Redis attempt, even a failed one. For
                        // example, 600 eligible entries make a pass last at least 60 s, and with
                        // fixed delay the next pass waits for it to finish.
                        TimeUnit.MILLISECONDS.sleep(100);// frequency
                    }
                } catch (Exception e) {
                    logError("An error occurred while updating Redis", e);
                }
            }
        }, getDelay(), getDelay(), TimeUnit.SECONDS);
    }

    /**
     * Add to a scheduled task.
     * <p>
     * If the key already exists, its value and time are overwritten.
     *
     * @param redisKey  RedisKey
     * @param hashKey   HashKey
     * @param hashValue HashValue
     */
    public static void add(String redisKey, String hashKey, String hashValue) {
        if (StringUtils.isEmpty(redisKey) || StringUtils.isEmpty(hashKey)) {
            return;
        }

        // Uses >, so the map can hold maxSize + 1 entries. At capacity every key is dropped
        // silently, including overwrites of existing keys.
        if (EXECUTING_TASKS.size() > getMaxSize()) {
            return; // over capacity
        }

        EXECUTING_TASKS.put(new Key(redisKey, hashKey), new Value(hashValue));
        // The first call triggers Holder initialization, which builds and schedules the single
        // instance.
        getInstance();// Lazily starts the scheduler
    }

    /**
     * Delete
     *
     * @param redisKey RedisKey
     * @param hashKey  HashKey
     */
    public static void remove(String redisKey, String hashKey) {
        // Only stops the local heartbeat. It leaves Redis untouched and does not start the
        // scheduler.
        EXECUTING_TASKS.remove(new Key(redisKey, hashKey));
    }

    private static void logError(String msg, Exception e) {
        // The property is read on every call. With the default of false, errors in the loop are
        // not logged.
        if (isLog()) {
            LOGGER.error(msg, e);
        }
    }

    /**
     * Use Holder to implement singletons.
     *
     * @return Singleton instance.
     */
    public static HeartbeatRedisScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final HeartbeatRedisScheduler INSTANCE = new HeartbeatRedisScheduler();
    }

    /**
     * Equality uses both strings, and nulls are equal. Do not call the setters on a key already
     * stored in EXECUTING_TASKS, or later lookups will miss it.
     */
    public static class Key {
        String redisKey;
        String hashKey;

        public Key(String redisKey, String hashKey) {
            this.redisKey = redisKey;
            this.hashKey = hashKey;
        }

        public String getRedisKey() {
            return redisKey;
        }

        public void setRedisKey(String redisKey) {
            this.redisKey = redisKey;
        }

        public String getHashKey() {
            return hashKey;
        }

        public void setHashKey(String hashKey) {
            this.hashKey = hashKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Objects.equals(redisKey, key.redisKey) && Objects.equals(hashKey, key.hashKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(redisKey, hashKey);
        }
    }

    public static class Value {
        Instant instant = Instant.now();
        String hashValue;

        public Value(String hashValue) {
            this.hashValue = hashValue;
        }

        public Instant getInstant() {
            return instant;
        }

        public void setInstant(Instant instant) {
            this.instant = instant;
        }

        public String getHashValue() {
            return hashValue;
        }

        public void setHashValue(String hashValue) {
            this.hashValue = hashValue;
        }
    }

    /**
     * If jvm option is "-Dlimiter.heartbeat.redisScheduler.delay=5", launches a scheduler once every 5 seconds, default 5.
     *
     * @return Timing execution interval in seconds.
     */
    private static int getDelay() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.delay", 5);
    }

    /**
     * If jvm option is "-Dlimiter.heartbeat.redisScheduler.timeout=300", a task execution that times out for 5 hours is removed, the default is 300.
     *
     * @return The execution time of a task in minutes.
     */
    private static int getTimeout() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.timeout", 300);
    }

    /**
     * If jvm option is "-Dlimiter.heartbeat.redisScheduler.queue.maxSize=1000000", avoid the queue instance has too many values, default 1 million, to avoid OOM.
     *
     * @return The maximum length of the thread storage queue.
     */
    private static int getMaxSize() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.queue.maxSize", 1000000);
    }

    /**
     * Example "-Dlimiter.heartbeat.redisScheduler.sendTimeThreshold=60", if the last update is less than 60 seconds, do not perform this operation.
     *
     * @return The time threshold to send an update, in seconds, is 60 by default.
     */
    private static int getSendTimeThreshold() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.sendTimeThreshold", 60);
    }

    private static boolean isLog() {
        return Boolean.parseBoolean(System.getProperty("limiter.heartbeat.redisScheduler.isLog", "false"));
    }
}
