/*
 * Checks one request against a configured rate scene: checkAndRecord looks up the Scene and
 * dispatches to a counter, fixed-window or sliding-window limiter chosen by the scene's algorithm
 * and range. Limiter objects are built lazily and cached in static maps keyed by account ID, "_",
 * scene code, so each account gets its own instance per scene. Over-limit KDExceptions are counted
 * in a monitoring counter and rethrown to the caller; every other failure is logged and the
 * request passes.
 */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.algorithm.Counter;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.limiter.algorithm.FixedWindowNode;
import kd.bos.limiter.algorithm.FixedWindowThread;
import kd.bos.limiter.algorithm.RequestsCleaner;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.limiter.algorithm.SlidingWindowNode;
import kd.bos.limiter.algorithm.SlidingWindowThread;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口限流
 */
public class Limiter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Limiter.class);

    /**
     * Each algorithm and range pair has its own cache, all keyed the same way; this class only
     * adds entries and never removes them.
     */
    private static final Map<String, Counter> COUNTER_MAP = new ConcurrentHashMap<>();

    private static final Map<String, FixedWindowNode> FIXED_WINDOW_NODE_MAP = new ConcurrentHashMap<>();
    public static final Map<String, SlidingWindowNode> SLIDING_WINDOW_NODE_MAP = new ConcurrentHashMap<>();

    private static final Map<String, FixedWindowThread> FIXED_WINDOW_THREAD_MAP = new ConcurrentHashMap<>();
    private static final Map<String, SlidingWindowThread> SLIDING_WINDOW_THREAD_MAP = new ConcurrentHashMap<>();

    public static final Map<String, FixedWindowCluster> FIXED_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();
    public static final Map<String, SlidingWindowCluster> SLIDING_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();

    public final static String REDIS_LIMIT_REGION = "rate_limiter";
    /**
     * Incremented once for each rejected request, just before the over-limit exception is
     * rethrown.
     */
    public final static KDCounter counter = KDCounter.build(REDIS_LIMIT_REGION, "Rate Limiter");

    /**
     * 限流检测
     *
     * @param sceneCode 场景代码
     */
    public static void checkAndRecord(String sceneCode) {
        try {
            RequestContext requestContext = RequestContext.get();
            String accountId = requestContext.getAccountId();

            // Checks are skipped until the system has booted and when no account is set, since the
            // account ID is part of every cache key.
            if (!LimiterUtil.isSystemBootFinish() || StringUtils.isEmpty(accountId) ) {
                return;
            }

            // 获取场景
            Scene scene = SceneManager.getScene(sceneCode);
            if (scene == null || !scene.isLimitEnable()) {
                // 未找到场景或者未开启限流，则直接放过
                return;
            }
            String key = accountId + "_" + sceneCode;

            // Counter scenes are checked only for web RPC requests and only with THREAD range; any
            // other range under this algorithm does nothing.
            if (scene.getAlgorithm() == Algorithm.COUNTER) {
                // 计数器
                if (!isWebRpc()) {
                    // 非 web rpc 请求不做限制
                    return;
                }

                if (scene.getRange() == Range.THREAD) {
                    // 多租户会共用一个规则，因此在对象中区分
                    COUNTER_MAP.computeIfAbsent(key, k -> new Counter(scene));
                    Counter counter = COUNTER_MAP.get(key);
                    counter.allowRequest();
                }
            }

            if (scene.getAlgorithm() == Algorithm.FIXED_WINDOW) {
                // 固定窗口算法
                Range range = scene.getRange();
                if (range == Range.NODE && !StringUtils.isEmpty(accountId)) {
                    FIXED_WINDOW_NODE_MAP.computeIfAbsent(key, k -> new FixedWindowNode(scene));
                    FixedWindowNode fixedWindow = FIXED_WINDOW_NODE_MAP.get(key);
                    fixedWindow.allowRequest();
                }

                if (range == Range.THREAD) {
                    // 多租户会共用一个规则，因此在对象中区分
                    FIXED_WINDOW_THREAD_MAP.computeIfAbsent(key, k -> new FixedWindowThread(scene));
                    FixedWindowThread fixedWindowThread = FIXED_WINDOW_THREAD_MAP.get(key);
                    fixedWindowThread.allowRequest();
                }

                if (range == Range.CLUSTER) {
                    // Cluster-range limiters also receive the account ID, unlike the node and
                    // thread variants.
                    FIXED_WINDOW_CLUSTER_MAP.computeIfAbsent(key, k -> new FixedWindowCluster(scene, accountId));
                    FixedWindowCluster fixedWindowCluster = FIXED_WINDOW_CLUSTER_MAP.get(key);
                    fixedWindowCluster.allowRequest();
                }
            }

            if (scene.getAlgorithm() == Algorithm.SLIDING_WINDOW) {
                // 滑动窗口算法
                Range range = scene.getRange();
                if (range == Range.NODE && !StringUtils.isEmpty(accountId)) {
                    SLIDING_WINDOW_NODE_MAP.computeIfAbsent(key, k -> new SlidingWindowNode(scene));
                    SlidingWindowNode slidingWindowNode = SLIDING_WINDOW_NODE_MAP.get(key);
                    slidingWindowNode.allowRequest();
                    RequestsCleaner.start();
                }

                if (range == Range.THREAD) {
                    SLIDING_WINDOW_THREAD_MAP.computeIfAbsent(key, k -> new SlidingWindowThread(scene));
                    SlidingWindowThread slidingWindowThread = SLIDING_WINDOW_THREAD_MAP.get(key);
                    slidingWindowThread.allowRequest();
                }

                if (range == Range.CLUSTER) {
                    SLIDING_WINDOW_CLUSTER_MAP.computeIfAbsent(key, k -> new SlidingWindowCluster(scene, accountId));
                    SlidingWindowCluster slidingWindowCluster = SLIDING_WINDOW_CLUSTER_MAP.get(key);
                    slidingWindowCluster.allowRequest();
                }
            }
        } catch (Exception e) {
            // Only limitOverMaxCount propagates. Other KDExceptions and all other exceptions,
            // including a null request context, fall through to the log, so a failing limiter
            // never blocks the request.
            if (e instanceof KDException) {
                // 超限异常计数后抛出，其他异常只打印错误日志
                if (((KDException) e).getErrorCode() == BosErrorCode.limitOverMaxCount) {
                    counter.inc();
                    throw e;
                }
            }

            LOGGER.error("Limiter check and record ERROR. ", e);
        }
    }

    /**
     * True only when the thread-bound value "limiter.is_web_rpc" is a Boolean true; a missing
     * value, false, or a value of another type (whose ClassCastException is caught) all give
     * false.
     */
    private static boolean isWebRpc() {
        Object objWebRpc = ThreadTruck.get("limiter.is_web_rpc");
        if (objWebRpc == null) {
            return false;
        }

        try {
            boolean isWebRpc = (boolean) objWebRpc;
            if (!isWebRpc) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the live shared map itself, not a copy.
     */
    public static Map<String, SlidingWindowNode> getSlidingWindowNodeMap() {
        return SLIDING_WINDOW_NODE_MAP;
    }
}
