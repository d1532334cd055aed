/*
 * Caps how many callers may hold a permit at once for one scene and business code within this JVM
 * node. allow purges expired entries, takes the per-key lock, and admits the caller only if that
 * key's Guava cache holds fewer entries than the scene's concurrency, storing a fresh unique ID as
 * the permit. release or close invalidates that ID. Caches and locks sit in static maps shared by
 * every instance, and entries expire after the scene's lock timeout, so permits that are never
 * released lapse on their own.
 */
package kd.bos.limiter.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 集群内单节点并发限流
 */
public class NodeConcurrencyLimiter extends AbstractLimiter {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeConcurrencyLimiter.class);

    /**
     * Static per-store-key permit caches, where each cache's entry count is the live concurrency
     * for that key; it is shared so separately built limiters for the same key see one another's
     * permits.
     */
    public static final Map<String, Cache<String, NodeCacheValue>> CACHES = new ConcurrentHashMap<>();
    /**
     * One lock per store key, so the size check and put in allow are serialized only among callers
     * of the same key.
     */
    public static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    public NodeConcurrencyLimiter(ConcurrentScene scene, String bizCode) {
        this.scene = scene;
        this.sceneCode = scene.getSceneCode();
        this.bizCode = bizCode;
        this.tenantID = RequestContext.get().getTenantId();
        // Stored so release can find the cache without recomputing the key.
        this.storeKey = getStoreKey(this.sceneCode, this.bizCode);
    }

    @Override
    public boolean allow() {

        // 限流类型不为0或范围不是单节点时, 记录错误并直接放行
        if (scene.getLimitType() != 0 || scene.getRange() != Range.NODE.getCode()) {
            LOGGER.error("limitType or Range error. LimitType=" + scene.getLimitType() + ", Range=" + scene.getRange());
            return true;
        }

        try {
            String key = getStoreKey(this.sceneCode, this.bizCode);
            Cache<String, NodeCacheValue> cache = getCache(key);
            // Null only when the map cap stopped a new cache from being created; the caller is
            // then admitted rather than blocked.
            if (cache == null) {
                LOGGER.error("the CACHES has reached its max limit.");
                return true;
            }
            // Kept on the instance because release invalidates exactly this entry.
            this.uniqueID = Long.toString(ID.genLongId());
            NodeCacheValue nodeCacheValue = new NodeCacheValue();
            nodeCacheValue.setUserID(getCurrUserID());
            nodeCacheValue.setTraceID(getTraceID());
            // 首先强制清理过期的缓存
            cache.cleanUp();
            // 为了使判断数量、写入组合操作是原子性的, 先获取锁再判断
            Lock lock = getLock(key);
            lock.lock();
            try {
                // Example: with concurrency 3 and three unexpired entries, size is 3, so the
                // caller is refused; after one release the size is 2 and the put goes through.
                if (cache.size() >= scene.getConcurrency()) {
                    return false;
                }
                cache.put(this.uniqueID, nodeCacheValue);
                return true;
            } catch (Exception e) {
                LOGGER.error("NodeConcurrencyLimiter: An error occurred while writing into Cache. ", e);
                return true;
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            LOGGER.error("NodeConcurrencyLimiter: An error occurred while acquiring. ", e);
            return true;
        }
    }

    @Override
    public void release() {
        release(this.storeKey, this.uniqueID);
    }

    /**
     * Releases a permit from its encoded concurrent ID, for callers that no longer hold the
     * limiter instance; an ID that cannot be decoded is logged and ignored.
     */
    public static void release(String concurrentID) {
        ConcurrentInstance instance;
        try {
            instance = decode(concurrentID);
        } catch (Exception e) {
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }

        if (instance != null) {
            String sceneCode = instance.getSceneCode();
            String bizCode = instance.getBizCode();
            String cacheKey = instance.getUniqueID();
            release(getStoreKey(sceneCode, bizCode), cacheKey);
        }
    }

    private static void release(String mapKey, String cacheKey) {
        Cache<String, NodeCacheValue> cache = CACHES.get(mapKey);
        // No cache means nothing was ever admitted under that key, so there is nothing to release.
        if (cache == null) {
            return;
        }

        cache.invalidate(cacheKey);
    }

    @Override
    public void close() throws Exception {
        this.release();
    }

    /**
     * Puts new caches with the new expiry in place for every existing key of the scene, and the
     * new caches start empty; an empty scene code or a non-positive timeout leaves the map
     * unchanged.
     */
    public static void updateCache(String sceneCode, long lockTimeout) {
        if (StringUtils.isEmpty(sceneCode) || lockTimeout <= 0L) {
            return;
        }

        // Only keys of this scene, "RATE_LIMITER_V2_" + sceneCode + "_" + bizCode, match.
        for (String key : CACHES.keySet()) {
            if (key.startsWith(KEY_SUFFIX + sceneCode + DELIMITER)) {
                CACHES.put(key, CacheBuilder.newBuilder().maximumSize(RateLimiterConfig.getCacheMaxSize())
                        .expireAfterWrite(lockTimeout, TimeUnit.SECONDS).build());
            }
        }
    }

    private Lock getLock(String key) {
        // computeIfAbsent makes concurrent first callers share one lock instance.
        LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        return LOCKS.get(key);
    }

    private Cache<String, NodeCacheValue> getCache(String key) {
        // 增加数量判断, 避免在同一时刻有大量的请求, 导致Map的Size超过限制
        if (CACHES.size() < RateLimiterConfig.getConcurrentMapMaxSize()) {
            CACHES.computeIfAbsent(key, k -> CacheBuilder.newBuilder()
                    .maximumSize(RateLimiterConfig.getCacheMaxSize())
                    .expireAfterWrite(scene.getLockTimeout(), TimeUnit.SECONDS)
                    .build());
        }
        return CACHES.get(key);
    }

    /**
     * Trace ID recorded in the permit entry; null when there is no request context or its trace ID
     * is empty.
     */
    private String getTraceID() {

        RequestContext context = RequestContext.get();
        if (context == null) {
            return null;
        }

        String traceID = context.getTraceId();
        if (StringUtils.isEmpty(traceID)) {
            return null;
        }

        return traceID;
    }
}
