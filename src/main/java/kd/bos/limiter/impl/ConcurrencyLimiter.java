/*
 * Public entry point for concurrency limiting. acquire checks its inputs, the request context and
 * the scene, and returns a no-limit instance whenever limiting does not apply. Otherwise it clones
 * the scene and hands off to the cluster or node limiter by range. A refusal is logged, reported
 * as an event and counted by range, and then AcquireFailedException is thrown. The returned object
 * must be released or closed when the work ends; its concurrent ID lets the slot be freed
 * elsewhere through the static release. isLockingUser and hasSlowOperate read the Redis state of
 * cluster scenes.
 */
package kd.bos.limiter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.exception.CheckUserException;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用前需要，进行lock计数
 */
public class ConcurrencyLimiter implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyLimiter.class);

    private static final String NO_LIMIT_ID = "-1";

    /**
     * Copied from the scene at acquire time. It decides which limiter type release casts to.
     */
    private int range;

    /**
     * Set only after a cluster or node limiter has accepted the call; it stays null for no-limit
     * instances.
     */
    public AbstractLimiter limiter;

    private boolean noLimit = false;

    /**
     * Labelled with the range name, and incremented once per refused acquire.
     */
    public static final KDCounter counter = KDCounter.build("concurrency_rate_limiter", "Concurrency Rate Limiter",
            new String[]{"limit_range"});

    public static ConcurrencyLimiter acquire(String sceneCode, String bizCode, boolean isHeartbeat){

        ConcurrentScene scene;
        // Missing codes do not fail the call; they only turn limiting off.
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode)) {
            LOGGER.warn("sceneCode or bizCode was empty.");
            return getNoLimiter();
        }

        // 业务自己标识不应该超过1000位
        if (bizCode.length() > 1000) {
            LOGGER.warn("bizCode is invalid.");
            return getNoLimiter();
        }

        // Without a tenant there is no limiting. This check also ensures
        // ClusterConcurrencyLimiter's constructor can read the tenant ID.
        RequestContext context = RequestContext.get();
        if (context == null || StringUtils.isEmpty(context.getTenantId())) {
            return getNoLimiter();
        }

        ConcurrentScene originalScene = ConcurrentSceneManager.scenes.get(sceneCode);
        if (originalScene == null) {
            LOGGER.warn("There wasn't the matching scene for this sceneCode:" + sceneCode);
            return getNoLimiter();
        }

        // 如果不是类型0：并发请求限制，则直接放过
        if (originalScene.getLimitType() != 0) {
            return getNoLimiter();
        }

        if (!originalScene.isLimitEnable()) {
            return getNoLimiter();
        }

        // 独立副本
        try {
            // The limiter gets its own copy instead of the shared registry instance. If cloning
            // fails, the shared instance is used.
            scene = (ConcurrentScene) originalScene.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error(e.getMessage());
            scene = originalScene;
        }

        int range = scene.getRange();
        ConcurrencyLimiter concurrencyLimiter = new ConcurrencyLimiter();
        concurrencyLimiter.range = range;


        if (range == Range.CLUSTER.getCode()) {
            ClusterConcurrencyLimiter clusterLimiter = new ClusterConcurrencyLimiter(scene, bizCode);
            if (isHeartbeat) {
                clusterLimiter.setHeartbeat(true);
            }
            // allow() also returns true on internal errors, so false here only means the slot
            // check itself refused.
            if (!clusterLimiter.allow()) {
                String msg = String.format("Operation has been rate-limited [%s](%s), the maximum concurrency is %s",
                        scene.getSceneName(), scene.getSceneCode(), scene.getConcurrency());
                LOGGER.error(msg);
                EventDataReporter.report(LimitEvent.FunctionLimitEvent.getInstance(), msg);
                counter.labels(Range.CLUSTER.name()).inc();
                throw new AcquireFailedException();
            } else {
                concurrencyLimiter.limiter = clusterLimiter;
            }
        }
        if (range == Range.NODE.getCode()) {
            NodeConcurrencyLimiter nodeLimiter = new NodeConcurrencyLimiter(scene, bizCode);
            if (isHeartbeat) {
                nodeLimiter.setHeartbeat(true);
            }
            if (!nodeLimiter.allow()) {
                String msg = String.format("Operation has been rate-limited [%s](%s), the maximum concurrency is %s",
                        scene.getSceneName(), scene.getSceneCode(), scene.getConcurrency());
                LOGGER.error(msg);
                EventDataReporter.report(LimitEvent.FunctionLimitEvent.getInstance(), msg);
                counter.labels(Range.NODE.name()).inc();
                throw new AcquireFailedException();
            } else {
                concurrencyLimiter.limiter = nodeLimiter;
            }
        }

        return concurrencyLimiter;
    }

    public static ConcurrencyLimiter acquire(String sceneCode, String bizCode) {
        return acquire(sceneCode, bizCode, false);
    }

    /**
     * 从外部释放
     * @param concurrentID
     */
    public static void release(String concurrentID) {

        // "-1" is the ID that getConcurrentID hands out for no-limit instances, and nothing is
        // held for it.
        if (NO_LIMIT_ID.equals(concurrentID)) {
            return;
        }

        // 解码
        ConcurrentInstance instance;
        try {
            instance = AbstractLimiter.decode(concurrentID);
        }catch (Exception e){
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }

        if (instance != null) {
            // Dispatch goes by the scene's current range. Unknown scene codes are ignored.
            ConcurrentScene scene = ConcurrentSceneManager.scenes.get(instance.getSceneCode());
            if (scene != null) {
                int sceneRange = scene.getRange();
                if (sceneRange == Range.CLUSTER.getCode()) {
                    ClusterConcurrencyLimiter.release(concurrentID);
                }

                if (sceneRange == Range.NODE.getCode()) {
                    NodeConcurrencyLimiter.release(concurrentID);
                }
            }
        }
    }

    /**
     * 主动调用释放
     */
    public void release() {
        // A no-limit instance holds nothing to free.
        if (noLimit) {
            return;
        }
        try {
            if (range == Range.CLUSTER.getCode()) {
                ClusterConcurrencyLimiter clusterLimiter = (ClusterConcurrencyLimiter)this.limiter;
                clusterLimiter.close();
            }
            if (range == Range.NODE.getCode()) {
                NodeConcurrencyLimiter nodeLimiter = (NodeConcurrencyLimiter)this.limiter;
                nodeLimiter.close();
            }
        }catch (Exception e){
            // Errors from closing the limiter are logged, not thrown, so close() on this class
            // does not propagate them.
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * No-limit instances return "-1"; all others return the delegate limiter's encoded ID.
     */
    public String getConcurrentID() {
        if (noLimit) {
            return NO_LIMIT_ID;
        }
        return this.limiter.getConcurrentID();
    }

    /**
     * 判断并发锁的用户
     * @param sceneCode 场景编码
     * @param bizCode 业务编码
     * @return 如果存在则返回true，否则返回false
     */
    public static boolean isLockingUser(String sceneCode, String bizCode){

        // Returns false for unknown scenes and for scenes that are not cluster-wide, without
        // contacting Redis.
        ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
        if (scene == null) {
            return false;
        }

        if (scene.getRange() != Range.CLUSTER.getCode()) {
            return false;
        }

        // 先拿到hash
        String key = AbstractLimiter.getStoreKey(sceneCode, bizCode);
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        try (JedisClient jedis = ClusterConcurrencyLimiter.getJedisClient()){
            // 1、先拿出，hash数量，这样可以决定，是否从redis拉取全量hash数据
            // 如果有大量数据，那么根据负荷考虑，是否有必要清理
            // 例如：某个二开插件一直死循环，那么性能会降低
            long len = jedis.hlen(key);
            // Only hashes of 1 to 9999 fields are scanned. A larger hash gives false, and entries
            // are not checked for timeout here.
            if (len > 0 && len < 10000) {
                // 2、拿出全量数据
                Map<String, String> allData = jedis.hgetAll(key);
                if (allData != null && allData.size() > 0) {
                    for (String value : allData.values()) {
                        //将json字符串转换为java对象
                        ObjectMapper objectMapper = new ObjectMapper();
                        TmpTableInstanceDetail hashValue = objectMapper.readValue(value, TmpTableInstanceDetail.class);
                        // True as soon as any entry belongs to the current user.
                        if (AbstractLimiter.getCurrUserID().equals(hashValue.getUserID())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.error("An error occurred while checking user. ", e);
            // Redis or JSON failures are wrapped, so callers see CheckUserException instead of a
            // false answer.
            throw new CheckUserException(e);
        }
    }

    /**
     * 是否有超过scene中定义的耗时的操作
     * @param sceneCode
     * @param bizCode
     * @return
     */
    public static boolean hasSlowOperate(String sceneCode, String bizCode) {
        // A null condition makes the member the bare user ID, which is what
        // ClusterSlowRecorder.record writes.
        return ClusterSlowRecorder.hasSlow(sceneCode, bizCode, null);
    }

    /**
     * A no-limit instance's release does nothing, and its concurrent ID is "-1".
     */
    static ConcurrencyLimiter getNoLimiter(){
        ConcurrencyLimiter limiter = new ConcurrencyLimiter();
        limiter.noLimit = true;
        return limiter;
    }

    public boolean getNoLimit() {
        return this.noLimit;
    }

    /**
     * Lets try-with-resources free the slot through release().
     */
    @Override
    public void close() throws Exception {
        release();
    }
}
