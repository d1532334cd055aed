/*
 * Tests ConcurrencyLimiter, which takes and releases slots for a scene code plus business code,
 * against scenes inserted through TestSupport.concurrentScene at node or cluster range. A slot is
 * held from acquire until close or release by its concurrent ID. Cluster slots live in a Redis
 * hash keyed by scene, business code and tenant, a field holding a JSON TmpTableInstanceDetail
 * with user, trace and timestamp. Further tests cover scene loading, expiry of old locks, the
 * single-user setting, slow-operation logs, the heartbeat that refreshes a held lock, unlimited
 * cases, and the format of concurrent IDs and store keys. Each test starts as user 1 of account1
 * and tenant1.
 */
package kd.bos.limiter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.JClient;
import kd.bos.limiter.TestSupport;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scheduler.HeartbeatRedisScheduler;
import kd.bos.redis.JedisClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConcurrencyLimiterTest {

    /**
     * Codes of the frange column used here.
     */
    private static final int NODE = 0, CLUSTER = 2;

    @BeforeEach
    void context() {
        TestSupport.context("account1", "tenant1", 1L);
    }

    /**
     * Same format as AbstractLimiter.getStoreKey gives for a tenant-isolated scene, as storeKeys
     * confirms.
     */
    private static String clusterKey(String code, String bizCode) {
        return "RATE_LIMITER_V2_" + code + "_" + bizCode + "_tenant1";
    }

    @Test
    void loadsConcurrentScenes() {
        String code = TestSupport.code("LOAD");
        String tmp = TestSupport.code("TMP");
        TestSupport.execute("INSERT INTO T_MONITOR_RATELIMITER_SCENE (fid, fscene_name, fscene_code, fscene_type, flimit_type, "
                + "frange, ftenant_isolation, fconcurrency, flock_timeout, ftimeout_kill_sql, fsingle_user_limit_1, fslow_time, "
                + "flimit_enable, fcreated) VALUES (?, 'Load', ?, 0, 0, 2, '1', 3, 30, '1', '0', 10, '1', '2026-01-02 03:04:05')",
                System.nanoTime(), code);
        // The fscene_type 1 row is listed under SceneType.TEMPTABLE and the type 0 row is not.
        TestSupport.execute("INSERT INTO T_MONITOR_RATELIMITER_SCENE (fid, fscene_code, fscene_type, fcreated) VALUES (?, ?, 1, ?)",
                System.nanoTime(), tmp, TestSupport.now());
        ConcurrentSceneManager.init();

        ConcurrentScene scene = ConcurrentSceneManager.getScene(code);
        assertEquals("Load", scene.getSceneName());
        assertEquals(CLUSTER, scene.getRange());
        assertEquals(3, scene.getConcurrency());
        assertEquals(30, scene.getLockTimeout());
        assertEquals(10, scene.getSlowThreshold());
        assertTrue(scene.isTenantIsolation() && scene.isTimeoutKillSQL() && scene.isSingleUserLimit1() && scene.isLimitEnable());
        assertNull(ConcurrentSceneManager.getScene(""));

        List<ConcurrentScene> tempTables = ConcurrentSceneManager.getScenes(SceneType.TEMPTABLE);
        assertTrue(tempTables.stream().anyMatch(s -> tmp.equals(s.getSceneCode())));
        assertFalse(tempTables.stream().anyMatch(s -> code.equals(s.getSceneCode())));
    }

    @Test
    void nodeLimitRefusesOneTooManyAndUpdateCacheStartsAfresh() throws Exception {
        String code = TestSupport.code("NODE");
        TestSupport.concurrentScene(code, NODE, 2, 60, "1", 0);
        // Concurrency 2 is counted per business code: a third acquire for biz fails while another
        // business code still gets a slot.
        ConcurrencyLimiter first = ConcurrencyLimiter.acquire(code, "biz");
        ConcurrencyLimiter.acquire(code, "biz");
        assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(code, "biz"));
        ConcurrencyLimiter.acquire(code, "other biz").close();

        // Closing one holder frees room for exactly one more.
        first.close();
        ConcurrencyLimiter.acquire(code, "biz");
        assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(code, "biz"));

        // updateCache for the scene code starts its node counts afresh, so acquire passes though
        // two slots are still held; the second half shows it leaves alone another scene whose
        // business code equals that code.
        NodeConcurrencyLimiter.updateCache(code, 60);
        ConcurrencyLimiter.acquire(code, "biz");

        String other = TestSupport.code("OTHER");
        TestSupport.concurrentScene(other, NODE, 1, 60, "1", 0);
        ConcurrencyLimiter.acquire(other, code);
        NodeConcurrencyLimiter.updateCache(code, 60);
        assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(other, code));
    }

    @Test
    void clusterLimitRefusesOneTooManyAcrossUsers() throws Exception {
        String code = TestSupport.code("CLUSTER");
        TestSupport.concurrentScene(code, CLUSTER, 1, 60, "1", 60);
        // Cluster concurrency 1 counts across users: user 2 is refused while user 1 holds the
        // slot, and closing removes the hash field.
        try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(code, "biz")) {
            try (JedisClient jedis = JClient.get()) {
                assertEquals(1, jedis.hlen(clusterKey(code, "biz")));
            }
            TestSupport.context("account1", "tenant1", 2L);
            assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(code, "biz"));
        }
        try (JedisClient jedis = JClient.get()) {
            assertEquals(0, jedis.hlen(clusterKey(code, "biz")));
        }
        ConcurrencyLimiter.acquire(code, "biz").close();
    }

    @Test
    void clusterDropsExpiredLocksAndSameUsersOldLock() throws Exception {
        String code = TestSupport.code("EXPIRED");
        TestSupport.concurrentScene(code, CLUSTER, 1, 30, "1", 60);
        // A lock stamped 31 s ago, past the 30 s lock timeout, is removed by the next acquire,
        // which then fits within concurrency 1.
        TmpTableInstanceDetail stale = new TmpTableInstanceDetail();
        stale.setUserID("9");
        stale.setTraceID("trace-9");
        stale.setTimestamp(System.currentTimeMillis() - 31_000);
        try (JedisClient jedis = JClient.get()) {
            jedis.hset(clusterKey(code, "biz"), "stale", new ObjectMapper().writeValueAsString(stale));
        }
        ConcurrencyLimiter.acquire(code, "biz");
        try (JedisClient jedis = JClient.get()) {
            assertNull(jedis.hget(clusterKey(code, "biz"), "stale"));
        }

        String single = TestSupport.code("SINGLE");
        // With fsingle_user_limit_1 set to '0', user 1 acquires twice at concurrency 1, while user
        // 2 is still refused.
        TestSupport.concurrentScene(single, CLUSTER, 1, 60, "0", 60);
        ConcurrencyLimiter.acquire(single, "biz");
        ConcurrencyLimiter.acquire(single, "biz");
        TestSupport.context("account1", "tenant1", 2L);
        assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(single, "biz"));
    }

    @Test
    void releasesByConcurrentId() {
        for (int range : new int[]{NODE, CLUSTER}) {
            String code = TestSupport.code("RELEASE");
            TestSupport.concurrentScene(code, range, 1, 60, "1", 60);
            // The business code contains ':' and '_' to show the concurrent ID survives them;
            // releasing by ID frees the slot at both ranges.
            String id = ConcurrencyLimiter.acquire(code, "biz:1_a").getConcurrentID();
            assertThrows(AcquireFailedException.class, () -> ConcurrencyLimiter.acquire(code, "biz:1_a"));
            ConcurrencyLimiter.release(id);
            ConcurrencyLimiter.acquire(code, "biz:1_a");
        }
    }

    @Test
    void findsLockingUser() {
        String code = TestSupport.code("LOCKING");
        TestSupport.concurrentScene(code, CLUSTER, 5, 60, "1", 60);
        ConcurrencyLimiter.acquire(code, "biz");
        // Only the user who holds the lock counts as the locking user.
        assertTrue(ConcurrencyLimiter.isLockingUser(code, "biz"));
        TestSupport.context("account1", "tenant1", 2L);
        assertFalse(ConcurrencyLimiter.isLockingUser(code, "biz"));
    }

    @Test
    void recordsSlowOperations() throws Exception {
        String slow = TestSupport.code("SLOW");
        // A slow threshold of 0 s makes a 20 ms hold slow; the record is written in the
        // background, hence the wait.
        TestSupport.concurrentScene(slow, CLUSTER, 5, 60, "1", 0);
        try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(slow, "biz")) {
            Thread.sleep(20);
        }
        TestSupport.await("slow record", () -> ConcurrencyLimiter.hasSlowOperate(slow, "biz"));

        String fast = TestSupport.code("FAST");
        // With a 60 s threshold a quick hold leaves no slow record.
        TestSupport.concurrentScene(fast, CLUSTER, 5, 60, "1", 60);
        ConcurrencyLimiter.acquire(fast, "biz").close();
        Thread.sleep(200);
        assertFalse(ConcurrencyLimiter.hasSlowOperate(fast, "biz"));

        try (JedisClient jedis = JClient.get()) {
            // A log entry scored 601 s in the past, in the sorted set at the store key plus _log,
            // is too old to count, so hasSlowOperate stays false.
            jedis.eval("redis.call('zadd', KEYS[1], ARGV[1], '1')", 1, clusterKey(fast, "biz") + "_log",
                    Long.toString(System.currentTimeMillis() - 601_000));
        }
        assertFalse(ConcurrencyLimiter.hasSlowOperate(fast, "biz"));
    }

    @Test
    void heartbeatKeepsLockFresh() throws Exception {
        String code = TestSupport.code("HEARTBEAT");
        TestSupport.concurrentScene(code, CLUSTER, 1, 60, "1", 60);
        ObjectMapper mapper = new ObjectMapper();
        // The third argument turns on the heartbeat; with the heartbeat delay set to 1 by
        // TestSupport, the stored timestamp of this holder's field moves past the acquire time
        // within the wait.
        try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(code, "biz", true);
             JedisClient jedis = JClient.get()) {
            String field = limiter.limiter.uniqueID;
            long acquired = mapper.readValue(jedis.hget(clusterKey(code, "biz"), field), TmpTableInstanceDetail.class).getTimestamp();
            TestSupport.await("heartbeat", () -> {
                try {
                    return mapper.readValue(jedis.hget(clusterKey(code, "biz"), field),
                            TmpTableInstanceDetail.class).getTimestamp() > acquired;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // After close no heartbeat task remains for this Redis key.
        assertTrue(HeartbeatRedisScheduler.EXECUTING_TASKS.keySet().stream()
                .noneMatch(key -> key.getRedisKey().equals(clusterKey(code, "biz"))));
    }

    @Test
    void noLimitCases() {
        String code = TestSupport.code("NO_LIMIT");
        TestSupport.concurrentScene(code, NODE, 1, 60, "1", 60);
        // Unlimited cases: empty scene code, a 1001-character business code, an unknown scene,
        // limit type 1, and a tenant-isolated scene with no tenant; a disabled scene gives
        // concurrent ID -1.
        assertTrue(ConcurrencyLimiter.acquire("", "biz").getNoLimit());
        assertTrue(ConcurrencyLimiter.acquire(code, "x".repeat(1001)).getNoLimit());
        assertTrue(ConcurrencyLimiter.acquire("UNKNOWN_SCENE", "biz").getNoLimit());
        ConcurrentSceneManager.getScene(code).setLimitType(1);
        assertTrue(ConcurrencyLimiter.acquire(code, "biz").getNoLimit());
        ConcurrentSceneManager.getScene(code).setLimitType(0);
        ConcurrentSceneManager.getScene(code).setLimitEnable(false);
        assertEquals("-1", ConcurrencyLimiter.acquire(code, "biz").getConcurrentID());
        ConcurrentSceneManager.getScene(code).setLimitEnable(true);
        TestSupport.context("account1", null, 1L);
        assertTrue(ConcurrencyLimiter.acquire(code, "biz").getNoLimit());
        TestSupport.context("account1", "tenant1", 1L);
        assertFalse(ConcurrencyLimiter.acquire(code, "biz").getNoLimit());
    }

    @Test
    void concurrentIdRoundTrips() throws Exception {
        // Decoding the concurrent ID gives back scene, business and unique IDs, and the tenant
        // only when the scene isolates tenants.
        for (boolean tenantIsolation : new boolean[]{true, false}) {
            ConcurrentScene scene = new ConcurrentScene();
            scene.setSceneCode("s_1:2");
            scene.setTenantIsolation(tenantIsolation);
            NodeConcurrencyLimiter limiter = new NodeConcurrencyLimiter(scene, "b:3_4");
            limiter.uniqueID = "42";
            ConcurrentInstance instance = AbstractLimiter.decode(limiter.getConcurrentID());
            assertEquals("s_1:2", instance.getSceneCode());
            assertEquals("b:3_4", instance.getBizCode());
            assertEquals(tenantIsolation ? "tenant1" : null, instance.getTenantID());
            assertEquals("42", instance.getUniqueID());
        }
        ConcurrentScene scene = new ConcurrentScene();
        scene.setSceneCode("ab");
        NodeConcurrencyLimiter limiter = new NodeConcurrencyLimiter(scene, "x");
        limiter.uniqueID = "42";
        // Each part is written after its length and a colon (2:ab, 1:x, 2:42) and joined by
        // underscores, so decode can split codes that contain ':' and '_'.
        assertEquals("32:ab_1:x_2:42", limiter.getConcurrentID());
        // A string without a colon decodes to null.
        assertNull(AbstractLimiter.decode("no colon"));
    }

    @Test
    void storeKeys() {
        String code = TestSupport.code("KEY");
        TestSupport.concurrentScene(code, NODE, 1, 60, "1", 60);
        // Store keys are null for an unknown scene, an empty business code, or a tenant-isolated
        // scene when the context has no tenant.
        assertEquals("RATE_LIMITER_V2_" + code + "_B_tenant1", AbstractLimiter.getStoreKey(code, "B"));
        assertNull(AbstractLimiter.getStoreKey("UNKNOWN_SCENE", "B"));
        assertNull(AbstractLimiter.getStoreKey(code, ""));
        ConcurrentSceneManager.getScene(code).setTenantIsolation(false);
        assertEquals("RATE_LIMITER_V2_" + code + "_B", AbstractLimiter.getStoreKey(code, "B"));
        ConcurrentSceneManager.getScene(code).setTenantIsolation(true);
        TestSupport.context("account1", null, 1L);
        assertNull(AbstractLimiter.getStoreKey(code, "B"));

        // The context still has no tenant, so the isolated form gives null; a null business code
        // gives null too.
        assertEquals("RATE_LIMITER_V2_S_B", TmpTableLimiter.getStoreKey("S", "B", false));
        assertNull(TmpTableLimiter.getStoreKey("S", "B", true));
        assertNull(TmpTableLimiter.getStoreKey("S", null, false));
    }
}
