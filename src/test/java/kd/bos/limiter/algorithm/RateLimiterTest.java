/*
 * Drives Limiter.checkAndRecord against rate scenes loaded from the H2 scene table, covering the
 * counter, fixed-window and sliding-window algorithms at node, thread and cluster range. Each test
 * makes a unique scene code and, through TestSupport.rateScene, a fresh current account, so counts
 * and Redis keys from other tests do not mix in. passesThenRefused checks the shared pattern of
 * maxCount passes then limitOverMaxCount, and inNewThread repeats a call in a second thread of the
 * same account to tell per-thread counts from shared ones. Window tests sleep just past the
 * one-second window to see counting start again.
 */
package kd.bos.limiter.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.JClient;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.TestSupport;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.redis.JedisClient;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    /**
     * Codes as stored in the falgorithm and frange columns; loadsScenesPerAccount shows FIXED
     * loading as Algorithm.FIXED_WINDOW and CLUSTER as Range.CLUSTER.
     */
    private static final String COUNTER = "0", FIXED = "1", SLIDING = "2";
    private static final String NODE = "0", THREAD = "1", CLUSTER = "2";

    /**
     * maxCount requests pass, the next one is refused with limitOverMaxCount.
     */
    private static void passesThenRefused(String code, long maxCount) {
        for (int i = 0; i < maxCount; i++) {
            Limiter.checkAndRecord(code);
        }
        KDException e = assertThrows(KDException.class, () -> Limiter.checkAndRecord(code));
        assertSame(BosErrorCode.limitOverMaxCount, e.getErrorCode());
    }

    /**
     * Runs the call in a new thread life cycle of the same account and rethrows what it threw.
     */
    private static void inNewThread(String account, Runnable call) throws InterruptedException {
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            // User 2 of the same account and tenant, so the worker still finds the account's
            // scenes.
            TestSupport.context(account, "tenant1", 2L);
            try {
                call.run();
            } catch (RuntimeException e) {
                failure.set(e);
            }
        });
        thread.start();
        // Joining before reading failure makes the worker's exception visible here; only
        // RuntimeException is carried back.
        thread.join();
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    @Test
    void loadsScenesPerAccount() {
        String code = TestSupport.code("LOAD");
        String license = TestSupport.code("LICENCE_GROUP");
        // The type-1 scene's code is the licence group number with the eight characters LICENCE_
        // before it, e.g. number GROUP_x_1 for code LICENCE_GROUP_x_1.
        TestSupport.execute("INSERT INTO t_lic_group (fid, fnumber) VALUES (?, ?)", System.nanoTime(), license.substring(8));
        TestSupport.execute("INSERT INTO t_cbs_limit_scene (fid, fcode, ftype, falgorithm, fmax_count) VALUES (?, ?, '1', '1', 9)",
                System.nanoTime(), license);
        // Window unit '0' loads as TimeUnit.SECONDS, so the window is 2 seconds.
        String account = TestSupport.rateScene(code, FIXED, CLUSTER, 5, 2);

        Scene scene = SceneManager.getScene(code);
        assertEquals(code, scene.getCode());
        assertEquals(5, scene.getMaxCount());
        assertEquals(Algorithm.FIXED_WINDOW, scene.getAlgorithm());
        assertEquals(Range.CLUSTER, scene.getRange());
        assertEquals(2, scene.getWindowTime());
        assertEquals(TimeUnit.SECONDS, scene.getWindowTimeUnit());
        assertTrue(scene.isLimitEnable());
        // Licence scenes need the host's licence service, which is not here.
        assertNull(SceneManager.getScene(license));

        // A different account sees none of the first account's scenes, since scenes are held per
        // account.
        TestSupport.context(account + "_other", "tenant1", 1L);
        assertNull(SceneManager.getScene(code));
    }

    @Test
    void counterLimitsOnlyWebRpcRequestsInOneThread() {
        String code = TestSupport.code("COUNTER");
        // Max 2 per thread with window 0; three calls all pass because this thread is not marked
        // as a web RPC.
        String account = TestSupport.rateScene(code, COUNTER, THREAD, 2, 0);
        for (int i = 0; i < 3; i++) {
            Limiter.checkAndRecord(code);
        }

        // A fresh life cycle marked with limiter.is_web_rpc: two pass, the third is refused, and
        // Limiter.counter grows by exactly one for that refusal.
        TestSupport.context(account, "tenant1", 1L);
        ThreadTruck.put("limiter.is_web_rpc", true);
        long rejected = Limiter.counter.get();
        passesThenRefused(code, 2);
        assertEquals(rejected + 1, Limiter.counter.get());

        // Another fresh life cycle starts the per-thread count at zero again.
        TestSupport.context(account, "tenant1", 1L);
        ThreadTruck.put("limiter.is_web_rpc", true);
        Limiter.checkAndRecord(code);
    }

    @Test
    void disabledSceneAndUnbootedSystemAreNotLimited() {
        String code = TestSupport.code("DISABLED");
        TestSupport.rateScene(code, FIXED, NODE, 1, 60);
        // Disabling the loaded scene in place lifts the limit of 1, so three calls pass.
        SceneManager.getScene(code).setLimitEnable(false);
        for (int i = 0; i < 3; i++) {
            Limiter.checkAndRecord(code);
        }
        SceneManager.getScene(code).setLimitEnable(true);
        // Re-enabled, this call uses the one allowed; while bos.system.boot.finished is false a
        // further call still passes, and once it is restored the next call is refused.
        Limiter.checkAndRecord(code);
        System.setProperty("bos.system.boot.finished", "false");
        try {
            Limiter.checkAndRecord(code);
        } finally {
            System.setProperty("bos.system.boot.finished", "true");
        }
        assertThrows(KDException.class, () -> Limiter.checkAndRecord(code));
    }

    @Test
    void fixedWindowNodeIsSharedByThreadsAndStartsAfresh() throws Exception {
        String code = TestSupport.code("FIXED_NODE");
        String account = TestSupport.rateScene(code, FIXED, NODE, 2, 1);
        // One call here and one in another thread fill the shared node count of 2, so a third here
        // is refused.
        Limiter.checkAndRecord(code);
        inNewThread(account, () -> Limiter.checkAndRecord(code));
        assertThrows(KDException.class, () -> Limiter.checkAndRecord(code));

        // Sleeping past the one-second window gives a full new allowance.
        Thread.sleep(1100);
        passesThenRefused(code, 2);
    }

    @Test
    void fixedWindowThreadCountsEachThreadAndStartsAfresh() throws Exception {
        String code = TestSupport.code("FIXED_THREAD");
        String account = TestSupport.rateScene(code, FIXED, THREAD, 2, 1);
        // This thread's two are used up, yet another thread of the same account passes, since each
        // thread has its own count.
        passesThenRefused(code, 2);
        inNewThread(account, () -> Limiter.checkAndRecord(code));

        Thread.sleep(1100);
        passesThenRefused(code, 2);
    }

    @Test
    void fixedWindowClusterCountsInRedisAndStartsAfresh() throws Exception {
        String code = TestSupport.code("FIXED_CLUSTER");
        String account = TestSupport.rateScene(code, FIXED, CLUSTER, 2, 1);
        passesThenRefused(code, 2);
        // The cluster count is a Redis value under RATE_LIMITER_FIXED_WINDOW_ plus account and
        // code, holding 2 after two passes.
        try (JedisClient jedis = JClient.get()) {
            assertEquals(2L, jedis.eval("return tonumber(redis.call('GET', KEYS[1]))", 1,
                    "RATE_LIMITER_FIXED_WINDOW_" + account + "_" + code));
        }

        Thread.sleep(1100);
        passesThenRefused(code, 2);
    }

    @Test
    void slidingWindowNodeIsCleanedAndSlides() throws Exception {
        String code = TestSupport.code("SLIDING_NODE");
        String account = TestSupport.rateScene(code, SLIDING, NODE, 2, 1);
        // Requests at about 0 and 600 ms fill the 1 s window of 2; at about 1100 ms the first has
        // left and the second has not, so exactly one more fits.
        Limiter.checkAndRecord(code);
        Thread.sleep(600);
        Limiter.checkAndRecord(code);
        assertThrows(KDException.class, () -> Limiter.checkAndRecord(code));

        // The first request leaves the window before the second one does.
        Thread.sleep(500);
        Limiter.checkAndRecord(code);
        assertThrows(KDException.class, () -> Limiter.checkAndRecord(code));

        // Node windows are keyed by account and code joined with an underscore; a background
        // cleaner empties this one within the five-second wait once its entries expire.
        SlidingWindowNode node = Limiter.getSlidingWindowNodeMap().get(account + "_" + code);
        TestSupport.await("cleaner drops expired requests", () -> node.size() == 0);
    }

    @Test
    void slidingWindowThreadCountsEachThreadAndSlides() throws Exception {
        String code = TestSupport.code("SLIDING_THREAD");
        String account = TestSupport.rateScene(code, SLIDING, THREAD, 2, 1);
        passesThenRefused(code, 2);
        // Another thread of the same account has its own sliding window, so it passes after this
        // thread was refused.
        inNewThread(account, () -> Limiter.checkAndRecord(code));

        Thread.sleep(1100);
        passesThenRefused(code, 2);
    }

    @Test
    void slidingWindowClusterCountsInRedisAndSlides() throws Exception {
        String code = TestSupport.code("SLIDING_CLUSTER");
        String account = TestSupport.rateScene(code, SLIDING, CLUSTER, 2, 1);
        passesThenRefused(code, 2);
        // The cluster sliding window keeps one sorted-set member per recorded request, so ZCARD is
        // 2.
        try (JedisClient jedis = JClient.get()) {
            assertEquals(2L, jedis.eval("return redis.call('ZCARD', KEYS[1])", 1,
                    "RATE_LIMITER_SLIDING_WINDOW_" + account + "_" + code));
        }

        Thread.sleep(1100);
        passesThenRefused(code, 2);
    }
}
