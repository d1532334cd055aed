/*
 * Enforces a cluster-wide concurrency cap using one Redis hash per scene code and biz code, where
 * each field is one held slot. allow() first removes stale fields: those older than the lock
 * timeout and, for single-user scenes, fields held by the current user. It then inserts a JSON
 * entry under a fresh unique ID, but only while the hash has fewer fields than the scene's
 * concurrency. Releasing reads the entry, passes it to ClusterSlowRecorder and then deletes the
 * field. The static release(String) rebuilds the key and unique ID from an encoded concurrent ID,
 * so the slot can also be freed from outside the instance.
 */
package kd.bos.limiter.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scheduler.HeartbeatRedisScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 并发限制器的集群实现（基于redis） 此类不直接对外使用
 **/
public class ClusterConcurrencyLimiter extends AbstractLimiter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterConcurrencyLimiter.class);

    /**
     * The tenant is read here, so RequestContext.get() must be non-null at construction;
     * ConcurrencyLimiter.acquire checks this before it builds the limiter.
     */
    public ClusterConcurrencyLimiter(ConcurrentScene scene, String bizCode){
        this.scene = scene;
        this.sceneCode = scene.getSceneCode();
        this.bizCode = bizCode;
        this.tenantID = RequestContext.get().getTenantId();
        // 这里的场景code和biz code代表一个redis hash
        this.storeKey = getStoreKey(this.sceneCode, this.bizCode);
    }

    @Override
    protected boolean allow(){

        // 只处理集群范围的并发限制场景
        if (scene.getLimitType() != 0 || scene.getRange() != Range.CLUSTER.getCode()) {
            // Scenes of another limit type or range are let through rather than blocked.
            LOGGER.error("limitType or Range error. LimitType=" + scene.getLimitType() + ", Range=" + scene.getRange());
            return true;
        }

        // This single timestamp serves both to judge staleness and as the new entry's start time.
        long now = System.currentTimeMillis();
        try {
            // 先遍历 清理过期锁
            Map<String, String> allData = null;
            try (JedisClient jedis = getJedisClient()) {
                // 1、先拿出，hash数量，这样可以决定，是否从redis拉取全量hash数据
                // 如果有大量数据，那么根据负荷考虑，是否有必要清理
                // 例如：某个二开插件一直死循环，那么性能会降低
                long len = jedis.hlen(this.storeKey);
                // Cleanup is skipped when the hash is empty or has 10000 fields or more, so stale
                // fields stay in place in that case. The Lua insert below still counts every
                // field.
                if (len > 0 && len < 10000) {
                    // 2、拿出全量数据
                    allData = jedis.hgetAll(storeKey);
                }
            }
            if (allData != null && allData.size() > 0) {
                List<String> delList = new ArrayList<>();
                for (Map.Entry<String, String> entry : allData.entrySet()) {
                    String field = entry.getKey();
                    //将json字符串转换为java对象
                    ObjectMapper objectMapper = new ObjectMapper();
                    TmpTableInstanceDetail hashValue = objectMapper.readValue(entry.getValue(), TmpTableInstanceDetail.class);
                    // The lock timeout is in seconds. With a timeout of 30, an entry stamped 30001
                    // ms before now is removed. In single-user scenes, every entry of the current
                    // user is also dropped, so a new acquire replaces that user's earlier slot.
                    long timestamp = hashValue.getTimestamp();
                    // 超时
                    // 用户释放同用户已经上锁
                    if (now - timestamp > scene.getLockTimeout() * 1000
                            || (scene.isSingleUserLimit1() && getCurrUserID().equals(hashValue.getUserID()))) {

                        // 删除锁
                        delList.add(field);

                        // The query is killed for every removed entry, whether it timed out or
                        // belonged to the same user. Kill failures are only logged, so the rest of
                        // the cleanup still runs.
                        if (scene.isTimeoutKillSQL()) {
                            try {
                                long threadID = hashValue.getThreadID();
                                String traceID = hashValue.getTraceID();
                                // An empty trace ID, or the literal text "null", means there is no
                                // query to cancel.
                                if (!StringUtils.isEmpty(traceID) && !"null".equals(traceID)) {
                                    // kill sql
                                    CancelTaskManager.get().killQueryCancelTask(threadID, traceID);
                                }
                            } catch (Exception e1) {
                                LOGGER.error("Kill SQL ERROR.", e1);
                            }
                        }
                    }
                }
                // 执行删除
                if (delList.size() > 0) {
                    try (JedisClient jedis = getJedisClient()) {
                        // All stale fields go in one HDEL call. HDEL ignores fields that are
                        // already gone.
                        jedis.hdel(storeKey, delList.toArray(new String[0]));
                    }
                }
            }

            // 加锁
            // 1、生成唯一ID
            uniqueID = Long.toString(ID.genLongId());

            // 2、直接执行lua脚本，先比较集合中数量，如果超出阈值，则不接受入库
            String value = getRedisHashValueJson(now);
            long ret;
            // The HLEN check and the HSET run atomically inside Redis, so two nodes cannot both
            // pass the check for the last free slot. With a concurrency of 3, a hash of 2 fields
            // gets the new field and returns 1; a hash of 3 returns 0.
            String lua = "if redis.call('HLEN', KEYS[1]) < tonumber(ARGV[1]) then " +
                            "redis.call('HSET', KEYS[1], ARGV[2], ARGV[3]) " +
                            "return 1 " +
                          "else return 0 end";
            try (JedisClient jedis = getJedisClient()) {
                // Redis integer replies come back from eval as Long, so the cast to long holds for
                // both 1 and 0.
                ret = (long) jedis.eval(lua, 1, this.storeKey,
                        Long.toString(scene.getConcurrency()),
                        uniqueID,
                        value);
            }

            // A result of 0 means the hash is full, and the caller rejects the request.
            if (ret != 1) {
                // 不接受入库
                return false;
            }
            // 3、刷新过期时间
            try (JedisClient jedis = getJedisClient()) {
                // Every successful acquire resets the expiry of the whole hash, so the hash
                // disappears only after no acquire has happened for that long.
                jedis.expire(this.storeKey, RateLimiterConfig.getHashExpireTime());
            }

            // The heartbeat is registered with the same key, ID and JSON that were stored. close()
            // removes it again.
            if (isHeartbeat) {
                // 4、加入心跳类
                HeartbeatRedisScheduler.add(storeKey, uniqueID, value);
            }
        } catch (Exception e) {
            // On any Redis or JSON failure the limiter lets the call through instead of blocking
            // it.
            LOGGER.error("ClusterConcurrencyLimiter: An error occurred while acquiring. ", e);
            return true;
        }

        return true;
    }

    @Override
    public void release() {
        release(storeKey, uniqueID, scene.getSlowThreshold());
    }

    /**
     * Decode failures and unknown scene codes are logged and ignored, so this release never throws
     * for a bad ID.
     */
    public static void release(String concurrentID) {
        ConcurrentInstance instance;
        try {
            instance = decode(concurrentID);
        }catch (Exception e){
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }
        if (instance != null) {
            String sceneCode = instance.getSceneCode();
            String key = getStoreKey(sceneCode, instance.getBizCode());
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
            if (scene == null) {
                LOGGER.error("decode failed. concurrentID = " + concurrentID);
                return;
            }
            release(key, instance.getUniqueID(), scene.getSlowThreshold());
        }
    }

    /**
     * 在redis中释放当前的钥匙
     * @param key
     * @param uniqueID
     */
    private static void release(String key, String uniqueID, long slowThreshold) {
        // The value is read before the field is deleted, so the slow recorder still sees the start
        // timestamp. If the field is already gone, the value is null and record returns early.
        try (JedisClient jedis = getJedisClient()){
            // 1、先拿出钥匙的内容
            String value = jedis.hget(key, uniqueID);
            // 2、记录超时
            ClusterSlowRecorder.record(key, value, slowThreshold);
            // 3、删除钥匙
            jedis.hdel(key, uniqueID);
        }
    }

    @Override
    public void close() throws Exception {
        // The heartbeat for this entry is stopped first, then the field is deleted.
        if (isHeartbeat) {
            HeartbeatRedisScheduler.remove(storeKey, uniqueID);
        }
        release();
    }

    /**
     * The cleanup reads the user, thread and trace ID from this JSON for the same-user and
     * kill-query rules. The timestamp drives both the timeout check and the slow-call check.
     */
    private String getRedisHashValueJson(long now) throws JsonProcessingException {
        TmpTableInstanceDetail redisHashValue = new TmpTableInstanceDetail();
        redisHashValue.setFormID(getStoreInfo(OperationType.FORM_ID));
        redisHashValue.setFormName(getStoreInfo(OperationType.FORM_NAME));
        redisHashValue.setUserID(getCurrUserID());
        redisHashValue.setAppID(getStoreInfo(OperationType.APP_ID));
        redisHashValue.setThreadID(Thread.currentThread().getId());
        redisHashValue.setTraceID(getStoreInfo(OperationType.TRACE_ID));
        redisHashValue.setClientType(getStoreInfo(OperationType.CLIENT));
        redisHashValue.setTimestamp(now);
        //将java对象转换为json字符串
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(redisHashValue);
    }

    /**
     * Returns "" when the context is missing or the value is empty, so the JSON never carries null
     * for these fields.
     */
    private String getStoreInfo(OperationType type) {
        String ret = "";

        switch (type) {
            case FORM_ID:
                if (OperationContext.get() != null) {
                    ret = OperationContext.get().getFormId();
                }
                break;
            case FORM_NAME:
                if (OperationContext.get() != null) {
                    ret = OperationContext.get().getFormName();
                }
                break;
            case APP_ID:
                if (OperationContext.get() != null) {
                    ret = OperationContext.get().getAppId();
                }
                break;
            case TRACE_ID:
                if (RequestContext.get() != null) {
                    ret = RequestContext.get().getTraceId();
                }
                break;
            case CLIENT:
                if (RequestContext.get() != null) {
                    ret = RequestContext.get().getClient();
                }
                break;
        }
        return StringUtils.isEmpty(ret) ? "" : ret;
    }

    /**
     * Selects which context value getStoreInfo reads.
     */
    enum OperationType {
        FORM_ID,
        FORM_NAME,
        APP_ID,
        TRACE_ID,
        CLIENT
    }

    /**
     * Uses the server URL from the system property of the "rate_limiter" sessionless config key,
     * and falls back to the default key's property when that one is unset. Every caller closes the
     * client with try-with-resources.
     */
    public static JedisClient getJedisClient() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey("rate_limiter");
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return RedisFactory.getJedisClient(url);
    }
}
