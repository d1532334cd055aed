/*
 * Tests the temp-table limiter, which turns a CREATE or INSERT action on a database instance into
 * a concurrency lock under the fixed scene TMP_TABLE_DB_INSTANCE. Before each test the scene is
 * removed and registered again by init from a TmpTableInitConfig with concurrency 1 and tenant
 * isolation. While a lock is held, a TmpTableInstance record sits in a Redis monitor hash under
 * its store key, which TmpTableMonitor reads back. The store key joins scene, database info,
 * lowercase action and tenant.
 */
package kd.bos.limiter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DBRoute;
import kd.bos.limiter.JClient;
import kd.bos.limiter.TestSupport;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.pojo.TmpTableInstance;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.redis.JedisClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TmpTableLimiterTest {

    private static final String SCENE_CODE = "TMP_TABLE_DB_INSTANCE";

    private TmpTableInitConfig config;

    @BeforeEach
    void init() {
        TestSupport.context("account1", "tenant1", 1L);
        // Removing the scene first lets init register it again with this config.
        ConcurrentSceneManager.scenes.remove(SCENE_CODE);
        config = new TmpTableInitConfig();
        config.setTmpTableLimitType(TmpTableLimitType.DB_INSTANCE);
        config.setConcurrency(1);
        // Asked for 30, both the scene and the config end up with 120.
        config.setLockTimeout(30);
        config.setTenantIsolation(true);
        TmpTableLimiter.init(Collections.singleton(config));
    }

    private static Map<TmpTableLimitType, String> on(String dbInfo) {
        return Collections.singletonMap(TmpTableLimitType.DB_INSTANCE, dbInfo);
    }

    @Test
    void initRegistersClusterSceneWithLockTimeoutOfAtLeast120() {
        ConcurrentScene scene = ConcurrentSceneManager.getScene(SCENE_CODE);
        assertEquals(Range.CLUSTER.getCode(), scene.getRange());
        assertEquals(1, scene.getConcurrency());
        assertEquals(120, scene.getLockTimeout());
        assertEquals(120, config.getLockTimeout());
    }

    @Test
    void acquireLimitsAndRecordsMonitorInfo() throws Exception {
        // A unique host:port style string keeps locks from other runs apart.
        String dbInfo = TestSupport.code("db") + ":1";
        String storeKey = "RATE_LIMITER_V2_" + SCENE_CODE + "_" + dbInfo + "_create_tenant1";
        try (TmpTableLimiter limiter = TmpTableLimiter.acquire(TmpTableAction.CREATE, on(dbInfo))) {
            assertEquals(1, limiter.limiters.size());
            // A second CREATE on the same instance is refused, while INSERT has its own store key
            // and passes.
            assertThrows(AcquireFailedException.class, () -> TmpTableLimiter.acquire(TmpTableAction.CREATE, on(dbInfo)));
            TmpTableLimiter.acquire(TmpTableAction.INSERT, on(dbInfo)).close();
            try (JedisClient jedis = JClient.get()) {
                TmpTableInstance record = new ObjectMapper().readValue(
                        jedis.hget(TmpTableLimiter.TMPTABLE_MONITOR_KEY, storeKey), TmpTableInstance.class);
                assertEquals(dbInfo, record.getDbInfo());
                assertEquals("create", record.getAction());
                assertEquals("tenant1", record.getTenantId());
            }
        }
        TmpTableLimiter.acquire(TmpTableAction.CREATE, on(dbInfo)).close();
        // A null target map acquires nothing.
        assertTrue(TmpTableLimiter.acquire(TmpTableAction.CREATE, null).limiters.isEmpty());
    }

    @Test
    void lockInfoOfRoute() throws Exception {
        System.setProperty("db.tmp1.ip", "localhost");
        // A random port keeps this route's instance string unique; a route with clusterUrl
        // resolves to that URL instead of ip:port.
        System.setProperty("db.tmp1.port", String.valueOf(System.nanoTime() % 60000));
        System.setProperty("db.tmp2.clusterUrl", "cluster-url");
        DBRoute route = new DBRoute("tmp1");
        String dbInfo = TmpTableLimiter.getDBInstanceByRouteKey("tmp1");
        assertEquals("localhost:" + System.getProperty("db.tmp1.port"), dbInfo);
        assertEquals("cluster-url", TmpTableLimiter.getDBInstanceByRouteKey("tmp2"));

        try (TmpTableLimiter limiter = TmpTableLimiter.acquire(TmpTableAction.INSERT, on(dbInfo))) {
            // Lock info for the route reports the scene's max and the current holders for its
            // instance and action.
            LockInfo info = TmpTableLimiter.getLockInfo(TmpTableAction.INSERT, route);
            assertEquals(1, info.getMaxConcurrency());
            assertEquals(1, info.getNowConcurrency());
        }
        assertEquals(0, TmpTableLimiter.getLockInfo(TmpTableAction.INSERT, route).getNowConcurrency());
    }

    @Test
    void monitorReadsInstancesAndDetails() throws Exception {
        String dbInfo = TestSupport.code("db") + ":2";
        String storeKey = "RATE_LIMITER_V2_" + SCENE_CODE + "_" + dbInfo + "_insert_tenant1";
        try (TmpTableLimiter limiter = TmpTableLimiter.acquire(TmpTableAction.INSERT, on(dbInfo))) {
            Set<TmpTableInstance> instances = TmpTableMonitor.getInstances();
            assertTrue(instances.stream().anyMatch(i -> storeKey.equals(i.getKey()) && dbInfo.equals(i.getDbInfo())));
            Set<TmpTableInstanceDetail> details = TmpTableMonitor.getInstanceDetails(storeKey);
            assertEquals(1, details.size());
            assertEquals("1", details.iterator().next().getUserID());
        }
    }
}
