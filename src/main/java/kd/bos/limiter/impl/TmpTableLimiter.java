/*
 * Throttles temporary-table SQL actions per database instance by combining one concurrency limiter
 * per requested limit type, and records the keys in use in a Redis hash for monitoring. init
 * registers the TMP_TABLE_ cluster scenes that acquire and getLockInfo later look up by code.
 * acquire returns an AutoCloseable holder whose close releases every collected limiter, so it
 * belongs in try-with-resources. getLockInfo reports the maximum and current concurrency for a
 * route, treating the length of the store key's Redis hash as the live count.
 */
package kd.bos.limiter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.id.ID;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.JClient;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.impl.pojo.TmpTableInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmpTableLimiter implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TmpTableLimiter.class);

    public static final String SCENE_CODE_SUFFIX = "TMP_TABLE_";
    public static final int MIN_LOCK_TIME = 120;

    /**
     * Limiters actually applied by this acquire; empty when acquire returned early or every
     * limiter reported no limit.
     */
    public Set<ConcurrencyLimiter> limiters = new HashSet<>();

    /**
     * Per-JVM record of keys already written to the monitor hash, so Redis is written once per key
     * rather than on every call; capped at MAX_RECORD.
     */
    public static final Set<String> REDIS_HASH_KEYS = Collections.synchronizedSet(new HashSet<>());
    public static final String TMPTABLE_MONITOR_KEY = "RATE_LIMITER_TMPTABLE_MONITOR";
    /**
     * Cap on both the Redis monitor hash's field count and the local key set.
     */
    public static final int MAX_RECORD = 5000;

    public static final KDCounter counterCreate = KDCounter.build("temp_table_create", "Temp Table Create");
    public static final KDCounter counterInsert = KDCounter.build("temp_table_insert", "Temp Table Insert");

    /**
     * 对临时表的限流 acquire方法, 此方法允许开发者传入多种不同的限流级别
     *
     * @param action   需要控制的SQL操作类型
     * @param limitMap 需要控制的那些DBRoute分类
     *                 注意: 如果传入空或者空Map, 则不做限流控制
     */

    public static TmpTableLimiter acquire(TmpTableAction action, Map<TmpTableLimitType, String> limitMap) {

        // No limit types, or more than ten, yields an empty holder whose close does nothing, so
        // the action runs unthrottled.
        if (action == null || limitMap == null || limitMap.isEmpty() || limitMap.size() > 10) {
            return new TmpTableLimiter();
        }

        if (action == TmpTableAction.CREATE) {
            counterCreate.inc();
        }
        if (action == TmpTableAction.INSERT) {
            counterInsert.inc();
        }

        TmpTableLimiter tmpTableLimiter = new TmpTableLimiter();
        for (Map.Entry<TmpTableLimitType, String> entry : limitMap.entrySet()) {

            // An empty database identifier skips both throttling and monitoring for that type.
            if (StringUtils.isEmpty(entry.getValue())) {
                continue;
            }

            /**
             * 以下是DDL等接口实际执行时的逻辑
             * 在此处放置了一个埋点逻辑, 写入到Redis中
             * 以作为此套限流软件的监控数据
             * 监控数据大致为: <storeKey, {dbInfo, action, tenantId}>
             */
            String dbInfo = entry.getValue();
            // Example: type name N, dbInfo db1:5432 and action name A give scene code TMP_TABLE_N
            // and biz code db1:5432_A.
            String sceneCode = SCENE_CODE_SUFFIX + entry.getKey().getName();
            String bizCode = dbInfo + "_" + action.getName();
            ConcurrencyLimiter concurrencyLimiter = ConcurrencyLimiter.acquire(sceneCode, bizCode, true);
            // Limiters flagged as no-limit are dropped, so close never touches them.
            if (!concurrencyLimiter.getNoLimit()) {
                tmpTableLimiter.addLimiter(concurrencyLimiter);
            }

            /**
             * 此报警信息无需返回至上级调用方法
             * 加入HashSet以二次筛选
             */

            try {
                String hashKey = AbstractLimiter.getStoreKey(sceneCode, bizCode);
                // Keys this JVM has already recorded skip the Redis round trip.
                if (REDIS_HASH_KEYS.contains(hashKey)) {
                    continue;
                }

                ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
                if (scene != null) {
                    TmpTableInstance record = new TmpTableInstance();
                    record.setDbInfo(dbInfo);
                    record.setAction(action.getName());
                    // Tenant is recorded only for tenant-isolated scenes, and only when the
                    // current context carries one.
                    if (scene.isTenantIsolation()) {
                        RequestContext context = RequestContext.get();
                        if (context != null && !StringUtils.isEmpty(context.getTenantId())) {
                            record.setTenantId(context.getTenantId());
                        }
                    }

                    ObjectMapper objectMapper = new ObjectMapper();
                    String value = objectMapper.writeValueAsString(record);

                    try (JedisClient jedis = JClient.get()) {
                        // 保护逻辑, 如果KEY过多, 就不写redis了, 避免撑爆redis
                        if (jedis.hlen(TMPTABLE_MONITOR_KEY) < MAX_RECORD) {
                            jedis.hset(TMPTABLE_MONITOR_KEY, hashKey, value);
                        }
                    }

                    // Once the local set is full, new keys are not remembered, so each later
                    // acquire for them tries the Redis write again.
                    if (REDIS_HASH_KEYS.size() < MAX_RECORD) {
                        REDIS_HASH_KEYS.add(hashKey);
                    }
                }
            } catch (Exception e) {
                // Monitoring failures are logged and swallowed so the acquired limiters are still
                // returned.
                LOGGER.error("An error occurred while adding monitor info.", e);
            }
        }

        return tmpTableLimiter;
    }

    /**
     * Registers one cluster-range concurrency scene per valid config; configs without a limit type
     * or with concurrency below 1 are skipped.
     */
    public static void init(Set<TmpTableInitConfig> configs) {

        // 如果configs为空, 则所有限制都是无限制
        if (configs == null || configs.size() == 0) {
            return;
        }

        Date now = new Date();
        for (TmpTableInitConfig config : configs) {

            if (config.getTmpTableLimitType() == null || config.getConcurrency() < 1) {
                continue;
            }

            // 锁超时时间作为冗余, 设置为一个较大值
            if (config.getLockTimeout() < MIN_LOCK_TIME) {
                // Example: a configured timeout of 30 is raised to 120 on the caller's config
                // object before being copied into the scene.
                config.setLockTimeout(MIN_LOCK_TIME);
            }

            ConcurrentScene scene = new ConcurrentScene();
            String code = SCENE_CODE_SUFFIX + config.getTmpTableLimitType().getName();
            scene.setSceneName(code);
            scene.setSceneCode(code);
            scene.setFid(ID.genLongId());
            scene.setSceneType(SceneType.TEMPTABLE.getCode());
            scene.setLimitType(0);
            scene.setRange(Range.CLUSTER.getCode());
            scene.setTenantIsolation(config.isTenantIsolation());

            scene.setConcurrency(config.getConcurrency());
            scene.setLockTimeout(config.getLockTimeout());
            scene.setTimeoutKillSQL(false);
            scene.setSingleUserLimit1(false);
            scene.setLimitEnable(true);
            scene.setCreated(now);

            // putIfAbsent keeps any scene already registered under the code, so calling init again
            // does not change existing limits.
            ConcurrentSceneManager.scenes.putIfAbsent(code, scene);
        }
    }

    /**
     * Fills the maximum and current concurrency only for cluster-range scenes; otherwise, or on
     * any error, the returned info keeps its defaults.
     */
    public static LockInfo getLockInfo(TmpTableAction action, TmpTableLimitType type, DBRoute dbRoute) {

        LockInfo info = new LockInfo();
        try {
            // 只有集群范围的场景才统计当前并发数
            String sceneCode = SCENE_CODE_SUFFIX + type.getName();
            ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
            if (scene != null && scene.getRange() == Range.CLUSTER.getCode()) {
                info.setMaxConcurrency(scene.getConcurrency());

                // Builds the biz code in the same dbInfo_action form that acquire uses.
                String bizCode = getDBInstanceByRouteKey(dbRoute.getRouteKey()) + "_" + action.getName();
                String key = getStoreKey(sceneCode, bizCode, scene.isTenantIsolation());

                try (JedisClient jedis = JClient.get()) {
                    // The hash length is taken as the number of permits currently held under this
                    // key.
                    long len = jedis.hlen(key);
                    info.setNowConcurrency(len);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return info;
    }

    public static LockInfo getLockInfo(TmpTableAction action, DBRoute dbRoute) {
        return getLockInfo(action, TmpTableLimitType.DB_INSTANCE, dbRoute);
    }

    /**
     * 根据routeKey获得对应的数据库实例
     * 如果是集群，则返回集群的dbUrl, 如果是单机, 那么返回ip:port
     *
     * @param routeKey rk / rrk / mk / mrk
     * @return 数据库实例标识
     */
    public static String getDBInstanceByRouteKey(String routeKey) {
        // The data source is resolved from the current tenant and account, so the result depends
        // on the request context.
        RequestContextInfo rc = RequestContextInfo.get();
        DataSourceInfo dataSourceInfo =
                DataSourceFactory.getDataSource(rc.getTenantId(), routeKey, rc.getAccountId(), false);

        DBConfig dbConfig = dataSourceInfo.getDBConfig();
        if (dbConfig.isCluster()) {
            return dbConfig.getClusterDbUrl();
        } else {
            // Example: host db1 on port 5432 gives db1:5432.
            return String.format("%s:%d", dbConfig.getIp(), dbConfig.getPort());
        }
    }

    public static String getStoreKey(String sceneCode, String bizCode, boolean isTenantIsolation) {
        // Returns null when either code is empty, or when tenant isolation is requested but the
        // context has no tenant.
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode)) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AbstractLimiter.KEY_SUFFIX);
        stringBuilder.append(sceneCode);
        stringBuilder.append(AbstractLimiter.DELIMITER);
        stringBuilder.append(bizCode);

        if (isTenantIsolation) {
            RequestContext context = RequestContext.get();

            if (context == null || StringUtils.isEmpty(context.getTenantId())) {
                return null;
            }

            // Tenant-isolated keys gain a trailing delimiter and tenant ID, so each tenant is
            // counted separately.
            stringBuilder.append(AbstractLimiter.DELIMITER);
            stringBuilder.append(context.getTenantId());
        }

        return stringBuilder.toString();
    }

    private void addLimiter(ConcurrencyLimiter limiter) {
        limiters.add(limiter);
    }

    @Override
    public void close() throws Exception {
        // Releases every limiter gathered by acquire; an empty set makes this a no-op.
        if (limiters.size() > 0) {
            for (ConcurrencyLimiter limiter : limiters) {
                limiter.close();
            }
        }
    }
}
