/*
 * Plays the host platform's part and then drives each limiter once. It sets the JVM options the
 * limiter reads, loads the table schema into an in-memory H2 database and inserts one rate-limit
 * scene row and one concurrency scene row. Only then does it mark boot finished and load the scene
 * managers and the temp-table limit, so the loaders find those rows. Under a request context it
 * makes four rate-limited calls, holds one concurrency permit and tries a second, takes one
 * temp-table permit and runs a capacity check, printing each result.
 */
package kd.bos.limiter.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.impl.TmpTableInitConfig;
import kd.bos.limiter.impl.TmpTableLimiter;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scene.SceneManager;

/**
 * Does the host platform's part (settings, scene rows, boot, request context) and calls each kind
 * of limiter once. Redis is read from -Dredis.sessionless.url, default redis://localhost:6379.
 */
public class LimiterExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("redis.sessionless.url", System.getProperty("redis.sessionless.url", "redis://localhost:6379"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection below
        // closes; without it the tables and rows would be gone before the scene managers read
        // them.
        System.setProperty("db.url", "jdbc:h2:mem:limiter_example;DB_CLOSE_DELAY=-1");
        System.setProperty("db.sys.ip", "localhost");
        System.setProperty("db.sys.port", "1521");
        // The time suffix gives each run its own account id, which dc.accounts maps to tenant1,
        // the tenant set on the request context further down.
        String account = "example_" + System.currentTimeMillis();
        System.setProperty("dc.accounts", account + ":tenant1");

        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"))) {
            // Creates the scene tables from the classpath script, before the inserts that need
            // them.
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/limiter-schema.sql'");
            // A fixed-window scene on this node: 3 requests a minute.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO t_cbs_limit_scene (fid, fcode, fname, "
                    + "flimit_enable, frange, ftype, falgorithm, fmax_count, fwindow_time, fwindow_time_unit, fcreated) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // In column order: enabled "1", frange "0" (Range.NODE), ftype "0", falgorithm "1"
                // (Algorithm.FIXED_WINDOW), fmax_count 3 and fwindow_time 1.
                Object[] values = {1L, "EXAMPLE_API", "Example API", "1", "0", "0", "1", 3L, 1L, "1", now};
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            }
            // A cluster concurrency scene: one holder at a time, locks expire after 60 s.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO T_MONITOR_RATELIMITER_SCENE (fid, "
                    + "fscene_name, fscene_code, fscene_type, flimit_type, frange, ftenant_isolation, fconcurrency, "
                    + "flock_timeout, fslow_time, flimit_enable, fcreated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // fscene_type 0 is not SceneType.TEMPTABLE (1), frange 2 is Range.CLUSTER, tenant
                // isolation is on, concurrency 1, lock timeout 60 and slow time 10.
                Object[] values = {1L, "Example report", "EXAMPLE_REPORT", 0, 0, 2, "1", 1L, 60L, 10L, "1", now};
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            }
        }

        System.setProperty("bos.system.boot.finished", "true");
        // Reads the scene rows inserted above, so it has to run after the setup block.
        SceneManager.load();
        ConcurrentSceneManager.init();
        TmpTableInitConfig tmpTableConfig = new TmpTableInitConfig();
        tmpTableConfig.setTmpTableLimitType(TmpTableLimitType.DB_INSTANCE);
        tmpTableConfig.setConcurrency(5);
        tmpTableConfig.setLockTimeout(300);
        // Registers one temp-table limit, counted per database instance, with at most 5 holders.
        TmpTableLimiter.init(Collections.singleton(tmpTableConfig));

        RequestContext context = RequestContext.create();
        context.setAccountId(account);
        context.setTenantId("tenant1");
        context.setCurrUserId(1001L);
        context.setClient("web");

        System.out.println("Rate limit on EXAMPLE_API (3 a minute):");
        // Four calls against a maximum of 3 in the window: the loop goes one past the limit, so
        // the last call prints the rejection message.
        for (int i = 1; i <= 4; i++) {
            try {
                Limiter.checkAndRecord("EXAMPLE_API");
                System.out.println("  request " + i + ": passed");
            } catch (RuntimeException e) {
                System.out.println("  request " + i + ": " + e.getMessage());
            }
        }

        // Closing this try block releases the permit. The nested acquire, with the same codes,
        // runs while the scene's single permit is still held, and its RuntimeException message is
        // printed.
        try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire("EXAMPLE_REPORT", "monthly")) {
            System.out.println("Concurrency acquired: " + limiter.getConcurrentID());
            try {
                ConcurrencyLimiter.acquire("EXAMPLE_REPORT", "monthly");
            } catch (RuntimeException e) {
                System.out.println("Second holder: " + e.getMessage());
            }
        }
        System.out.println("Concurrency released");

        // The map key is the same DB_INSTANCE type that init registered above, and the instance is
        // resolved from the base route.
        String dbInstance = TmpTableLimiter.getDBInstanceByRouteKey(DBRoute.base.getRouteKey());
        try (TmpTableLimiter limiter = TmpTableLimiter.acquire(TmpTableAction.CREATE,
                Collections.singletonMap(TmpTableLimitType.DB_INSTANCE, dbInstance))) {
            System.out.println("Temp table acquired on " + dbInstance + ", now holding "
                    + TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base).getNowConcurrency() + " of "
                    + TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base).getMaxConcurrency());
        }

        try {
            CapacityLimiter.limit(new CapacityScene("EXAMPLE_UPLOAD", "Upload", 100, true, false, false), 120, "file.zip");
        } catch (RuntimeException e) {
            System.out.println("Capacity check: " + e.getMessage());
        }
        // The limiter's background pools are not daemons.
        System.exit(0);
    }
}
