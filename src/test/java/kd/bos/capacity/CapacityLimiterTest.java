/*
 * Exercises the capacity limiter from the outside: scene limits checked against an actual size,
 * settings layered from the scene, a saas properties file and system properties, the algorithm
 * module's wrapper, and the WebSocket helpers for request rate, message size and connection count.
 * Settings are passed as system properties, and clearProperties wipes them after each test so no
 * override reaches the next one. The saas config path comes from TestSupport's static block, which
 * runs when settings first calls TestSupport, before any limiter call. overCapacity is the shared
 * check that a call fails with the overCapacity error code.
 */
package kd.bos.capacity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.capacity.algo.AlgoCapacityLimiterImpl;
import kd.bos.capacity.limiter.CapacityErrorCode;
import kd.bos.capacity.limiter.CapacityLimitEvent;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.capacity.websocket.WebSocketCapacityLimiterHelper;
import kd.bos.exception.KDException;
import kd.bos.limiter.TestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CapacityLimiterTest {

    /**
     * Sets the test settings, the saas config path among them, before CapacityLimiter reads them.
     */
    @BeforeAll
    static void settings() {
        TestSupport.code("capacity");
    }

    /**
     * Only the two prefixes the tests set are cleared; bos.system.boot.finished and the other
     * TestSupport settings must survive for later tests.
     */
    @AfterEach
    void clearProperties() {
        System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith("capacity.limit.") || key.startsWith("websocket."))
                .forEach(System::clearProperty);
    }

    /**
     * Returns the exception so callers can check its message as well as its error code.
     */
    private static KDException overCapacity(Runnable call) {
        KDException e = assertThrows(KDException.class, call::run);
        assertSame(CapacityErrorCode.overCapacity, e.getErrorCode());
        return e;
    }

    @Test
    void sceneThenSaasThenSystemProperties() {
        CapacityScene scene = new CapacityScene("CAP_A", "Upload", 100, false, false, false);
        scene.setShowUnit("MB");
        // With no throwException setting for CAP_A, 120 against a max of 100 returns without
        // throwing, and the event's sub types must not contain null.
        CapacityLimiter.limit(scene, 120, "a.zip");
        assertFalse(CapacityLimitEvent.getInstance().getSubTypes().contains(null));
        // A scene-level property makes the over-limit case throw; the message shows max and actual
        // with the MB show unit and then the extra text.
        System.setProperty("capacity.limit.CAP_A.throwException", "true");
        KDException e = overCapacity(() -> CapacityLimiter.limit(scene, 120, "a.zip"));
        assertEquals("[Upload]Beyond capacity limit：Max is [100MB]，Actual is[120MB]，a.zip", e.getMessage());
        // A value equal to the max is not over the limit, and a null extra text is accepted.
        CapacityLimiter.limit(scene, 100, null);

        // The saas file sets CAP_SAAS.max=50 and CAP_SAAS.throwException=true.
        CapacityScene saas = new CapacityScene("CAP_SAAS", "Saas", 1000, false, false, false);
        // The saas max of 50 replaces the scene's 1000, so 60 throws.
        overCapacity(() -> CapacityLimiter.limit(saas, 60, null));
        // A system property outranks the saas file: with max 70, 60 passes.
        System.setProperty("capacity.limit.CAP_SAAS.max", "70");
        CapacityLimiter.limit(saas, 60, null);
        // The global system property outranks the saas file's scene-level throwException=true, so
        // 80 over max 70 passes.
        System.setProperty("capacity.limit.throwException", "false");
        CapacityLimiter.limit(saas, 80, null);
        // A scene-level system property outranks the global one, so 80 throws again.
        System.setProperty("capacity.limit.CAP_SAAS.throwException", "true");
        overCapacity(() -> CapacityLimiter.limit(saas, 80, null));
    }

    @Test
    void forcedExceptionAndPlainMessage() {
        // Global throwException is off, yet forcing the exception on the scene still throws, and
        // the message ends with the fixed force suffix.
        System.setProperty("capacity.limit.throwException", "false");
        CapacityScene scene = new CapacityScene("CAP_FORCE", "Force", 10, true, true, true);
        scene.setForceExceptionWhenOverLimit(true);
        KDException e = overCapacity(() -> CapacityLimiter.limit(scene, 11, null));
        assertTrue(e.getMessage().endsWith("，强制抛出异常"), e.getMessage());

        // With message append off, the message is only the extra text passed in.
        scene.setMessageAppend(false);
        assertEquals("only this", overCapacity(() -> CapacityLimiter.limit(scene, 11, "only this")).getMessage());
    }

    @Test
    void algoModuleLimit() {
        // The arguments are code, name, throw flag, max and actual: 10 of 10 passes, 11 throws
        // with the extra text appended, and with the flag false 11 passes.
        AlgoCapacityLimiterImpl limiter = new AlgoCapacityLimiterImpl();
        limiter.limit("ALGO_ROWS", "Algo rows", true, 10, 10, "rows");
        assertTrue(overCapacity(() -> limiter.limit("ALGO_ROWS", "Algo rows", true, 10, 11, "rows"))
                .getMessage().endsWith("，rows"));
        limiter.limit("ALGO_ROWS", "Algo rows", false, 10, 11, "rows");
    }

    @Test
    void webSocketRequestThrottling() {
        // A WEBSOCKET rate scene with max count 2 per window of 1; loading a fresh account makes
        // it current, so two calls pass and the third is refused as 3 against 2.
        TestSupport.execute("INSERT INTO t_cbs_limit_scene (fid, fcode, flimit_enable, frange, falgorithm, fmax_count, "
                + "fwindow_time, fwindow_time_unit) VALUES (?, 'WEBSOCKET', '1', '0', '1', 2, 1, '1')", System.nanoTime());
        TestSupport.loadAccount();
        WebSocketCapacityLimiterHelper.requestThrottlingLimit();
        WebSocketCapacityLimiterHelper.requestThrottlingLimit();
        KDException e = overCapacity(WebSocketCapacityLimiterHelper::requestThrottlingLimit);
        assertTrue(e.getMessage().contains("Max is [2]，Actual is[3]"), e.getMessage());
    }

    @Test
    void webSocketMessageSizeAndConnections() {
        // With no throw setting an over-size 65537 passes; with throwException on, 65536 passes
        // and 65537 throws, so the limit is 65536 bytes.
        WebSocketCapacityLimiterHelper.maxMessageSizeLimit(65537);
        System.setProperty("capacity.limit.throwException", "true");
        WebSocketCapacityLimiterHelper.maxMessageSizeLimit(65536);
        assertTrue(overCapacity(() -> WebSocketCapacityLimiterHelper.maxMessageSizeLimit(65537))
                .getMessage().contains("Actual is[65537(bytes)]"));

        // throwException is still on from above; with maxConnections 5, five connections pass and
        // six throw.
        System.setProperty("websocket.maxConnections", "5");
        WebSocketCapacityLimiterHelper.maxConnectionLimit(5);
        overCapacity(() -> WebSocketCapacityLimiterHelper.maxConnectionLimit(6));
    }
}
