/*
 * Records and queries slow holders of cluster concurrency slots in a Redis sorted set whose key is
 * the limiter's store key plus "_log". record runs on a small thread pool. When an entry was held
 * longer than the threshold, it adds the holder's user ID scored by the current time and trims
 * members older than the expiry window. hasSlow reports whether the current user's member is
 * scored inside that window.
 */
package kd.bos.limiter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 集群限速下，记录超时请求
 **/
public class ClusterSlowRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterSlowRecorder.class);

    public static final String LOG_KEY_SUFFIX = "_log";

    /**
     * The pool runs 3 to 5 threads with a queue of 100. Once the queue is full, new tasks are
     * dropped silently, so releasing a slot never blocks or fails because of logging.
     */
    private static final ExecutorService loggerService = new ThreadPoolExecutor(3,
            5, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * 在redis中保存超时记录
     * @param redisKey
     * @param value 钥匙的内容
     */
    static void record(String redisKey, String value, long slowThreshold) {

        if (RateLimiterConfig.isLogSlow()) {

            if (StringUtils.isEmpty(value)) {
                return;
            }

            // The end time is taken before the task is queued, so time spent waiting in the queue
            // does not lengthen the measured hold time.
            long endTime = Instant.now().toEpochMilli();

            loggerService.execute(()->{
                try {
                    // 反序列化钥匙,判断超时
                    ObjectMapper objectMapper = new ObjectMapper();
                    TmpTableInstanceDetail valueJson = objectMapper.readValue(value, TmpTableInstanceDetail.class);
                    String userID = valueJson.getUserID();
                    if (StringUtils.isEmpty(userID)) {
                        return;
                    }
                    // The threshold is in seconds. With a start of 1000, an end of 7000 and a
                    // threshold of 5, the hold is 6000 ms, which is over 5000 ms, so it is
                    // recorded.
                    long startTime = valueJson.getTimestamp();
                    // 判断超时
                    if ((endTime - startTime) > (slowThreshold * 1000)) {
                        // 记录keys
                        String logKey = redisKey + LOG_KEY_SUFFIX;

                        // redis lua脚本，参数：1、key，2、移除超过删除限制的key：过期时间，为ARGV[1]之前的key。3、添加key的scope：当前时间，为ARGV[2]。
                        String lua = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[1]) " +
                                "redis.call('zadd', KEYS[1], ARGV[2], ARGV[3]) ";

                        // With a 600 s expiry the cutoff is now minus 600000. Members scored at or
                        // below the cutoff are removed, then the user is added. Re-adding the same
                        // user only updates that user's score.
                        long now = Instant.now().toEpochMilli();
                        try (JedisClient jedis = ClusterConcurrencyLimiter.getJedisClient()){
                            jedis.eval(lua, 1, logKey,
                                    Long.toString(now - RateLimiterConfig.getSlowRecordExpireTime() * 1000),
                                    Long.toString(now),
                                    userID);
                        }
                    }
                }catch (Exception e){
                    // Failures are only logged, so a lost record simply means no slow mark.
                    LOGGER.error(e.getMessage());
                }
            });
        }
    }

    /**
     * 判断册当前用户，最近是否有超时的记录
     * @param sceneCode
     * @param bizCode
     * @param condition 过滤条件
     * @return
     */
    static boolean hasSlow(String sceneCode, String bizCode, String condition) {

        // Stale members are trimmed only when a new record is written, so the score is checked
        // against the expiry window here.
        String key = ClusterConcurrencyLimiter.getStoreKey(sceneCode, bizCode);
        // 记录keys
        key += LOG_KEY_SUFFIX;

        Double ret;

        // The member is the bare user ID, or the user ID plus "_" and the Base64 of the condition
        // when a condition is given. record in this class writes only the bare user ID.
        String member = ClusterConcurrencyLimiter.getCurrUserID();
        if (!StringUtils.isEmpty(condition)) {
            member += ("_" + Base64.getEncoder().encodeToString(condition.getBytes(StandardCharsets.UTF_8)));
        }
        try (JedisClient jedis = ClusterConcurrencyLimiter.getJedisClient()){
            ret = jedis.zscore(key, member);
        }
        // A missing score gives false. An existing score counts only if it is newer than now minus
        // the expiry window.
        return ret != null && ret > Instant.now().toEpochMilli() - RateLimiterConfig.getSlowRecordExpireTime() * 1000;
    }
}
