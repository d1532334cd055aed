package kd.bos.limiter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Does the host's part for the tests: settings, an H2 database from the shipped schema, scene rows,
 * and a fresh thread life cycle with a request context. Codes are unique per run, so Redis keys and
 * static maps left by other tests do not matter.
 */
public final class TestSupport {

    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final AtomicLong IDS = new AtomicLong();

    static {
        System.setProperty("db.url", "jdbc:h2:mem:limiter_test;DB_CLOSE_DELAY=-1");
        System.setProperty("bos.system.boot.finished", "true");
        System.setProperty("saas.config.CapacityLimit", "/capacity-saas.properties");
        System.setProperty("limiter.heartbeat.redisScheduler.delay", "1");
        System.setProperty("limiter.heartbeat.redisScheduler.sendTimeThreshold", "0");
        execute("RUNSCRIPT FROM 'classpath:/limiter-schema.sql'");
    }

    private TestSupport() {
    }

    public static String code(String name) {
        return name + "_" + RUN + "_" + IDS.incrementAndGet();
    }

    public static void execute(String sql, Object... params) {
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a new thread life cycle whose request context has this account, tenant and user.
     */
    public static RequestContext context(String account, String tenant, long user) {
        ThreadLifeCycleManager.start();
        RequestContext context = RequestContext.create();
        context.setAccountId(account);
        context.setTenantId(tenant);
        context.setCurrUserId(user);
        return context;
    }

    /**
     * Inserts a rate scene, loads the scenes of a fresh account and makes that account current.
     */
    public static String rateScene(String code, String algorithm, String range, long maxCount, long windowSeconds) {
        execute("INSERT INTO t_cbs_limit_scene (fid, fcode, fname, flimit_enable, frange, ftype, falgorithm, "
                        + "fmax_count, fwindow_time, fwindow_time_unit, fcreated) VALUES (?, ?, ?, '1', ?, '0', ?, ?, ?, '0', ?)",
                IDS.incrementAndGet(), code, code, range, algorithm, maxCount, windowSeconds, now());
        return loadAccount();
    }

    public static String loadAccount() {
        String account = code("account");
        System.setProperty("dc.accounts", account + ":tenant1");
        SceneManager.load();
        context(account, "tenant1", 1L);
        return account;
    }

    /**
     * Inserts an enabled, tenant-isolated concurrency scene with SQL kill on, and reloads the scenes.
     */
    public static void concurrentScene(String code, int range, long concurrency, long lockTimeout,
                                       String singleUserLimit1, long slowSeconds) {
        execute("INSERT INTO T_MONITOR_RATELIMITER_SCENE (fid, fscene_name, fscene_code, fscene_type, flimit_type, "
                        + "frange, ftenant_isolation, fconcurrency, flock_timeout, ftimeout_kill_sql, fsingle_user_limit_1, "
                        + "fslow_time, flimit_enable, fcreated) VALUES (?, ?, ?, 0, 0, ?, '1', ?, ?, '1', ?, ?, '1', ?)",
                IDS.incrementAndGet(), code, code, range, concurrency, lockTimeout, singleUserLimit1, slowSeconds, now());
        ConcurrentSceneManager.init();
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting: " + what);
            }
            Thread.sleep(50);
        }
    }
}
