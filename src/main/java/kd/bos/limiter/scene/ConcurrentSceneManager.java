/*
 * Loads up to 1000 rows of T_MONITOR_RATELIMITER_SCENE into a static map keyed by scene code, and
 * serves lookups by code or by scene type from that map. init must run before getScene or
 * getScenes return anything. Repeated init calls add or overwrite entries but never remove codes
 * that are no longer in the table. A failure part way through keeps the rows already loaded.
 */
package kd.bos.limiter.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.limiter.constant.SceneType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.util.StringUtils;

public class ConcurrentSceneManager {

    /**
     * Shared by every caller and thread; keyed by fscene_code, so a later row with the same code
     * replaces an earlier one.
     */
    public static ConcurrentHashMap<String, ConcurrentScene> scenes = new ConcurrentHashMap<>();
    private static final Log log = LogFactory.getLog(ConcurrentSceneManager.class);

    public static ConcurrentScene getScene(String sceneCode) {
        // A null or empty code returns null before the lookup, so ConcurrentHashMap.get never sees
        // a null key, which it would reject with an exception.
        if (StringUtils.isEmpty(sceneCode)) {
            return null;
        }
        return scenes.get(sceneCode);
    }

    /**
     * Builds a new list on each call by comparing the type's numeric code with each scene's int
     * type; the list is empty when nothing matches.
     */
    public static List<ConcurrentScene> getScenes(SceneType sceneType) {
        List<ConcurrentScene> ret = new ArrayList<>();
        scenes.values().forEach(scene -> {
            if (sceneType.getCode() == scene.getSceneType()) {
                ret.add(scene);
            }
        });
        return ret;
    }

    public static void init() {
        try {
            String selectSql = "select top 1000 fid,fscene_name,fscene_code,fscene_type,flimit_type,frange,ftenant_isolation,fconcurrency,flock_timeout,ftimeout_kill_sql,fsingle_user_limit_1,fslow_time," +
                    "fduplicate_window_time,flimit_enable,fcreated,fupdated from T_MONITOR_RATELIMITER_SCENE";
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(selectSql, null));
            List<Result> returnList = MetadataFactory.getStatement().executeQuery(dbRequest);
            for (Result row : returnList) {
                ConcurrentScene concurrentScene = new ConcurrentScene();
                // Numeric columns arrive as strings: a null column becomes 0, while a non-numeric
                // string throws NumberFormatException, which ends the whole loop at the catch
                // below.
                long fid = Optional.ofNullable(row.getString("fid")).map(Long::parseLong).orElse(0L);
                concurrentScene.setFid(fid);
                concurrentScene.setSceneName(row.getString("fscene_name"));
                String sceneCode = row.getString("fscene_code");
                concurrentScene.setSceneCode(sceneCode);
                int sceneType = Optional.ofNullable(row.getString("fscene_type")).map(Integer::parseInt).orElse(0);
                concurrentScene.setSceneType(sceneType);
                int limitType = Optional.ofNullable(row.getString("flimit_type")).map(Integer::parseInt).orElse(0);
                concurrentScene.setLimitType(limitType);
                int range = Optional.ofNullable(row.getString("frange")).map(Integer::parseInt).orElse(0);
                concurrentScene.setRange(range);
                // Flag columns are true only for the exact string "1"; null, "0" or any other text
                // gives false.
                concurrentScene.setTenantIsolation("1".equals(row.getString("ftenant_isolation")));
                long concurrency = Optional.ofNullable(row.getString("fconcurrency")).map(Long::parseLong).orElse(0L);
                concurrentScene.setConcurrency(concurrency);
                long lockTimeout = Optional.ofNullable(row.getString("flock_timeout")).map(Long::parseLong).orElse(0L);
                concurrentScene.setLockTimeout(lockTimeout);
                concurrentScene.setTimeoutKillSQL("1".equals(row.getString("ftimeout_kill_sql")));
                concurrentScene.setSingleUserLimit1("0".equals(row.getString("fsingle_user_limit_1")));
                long slowThreshold = Optional.ofNullable(row.getString("fslow_time")).map(Long::parseLong).orElse(0L);
                concurrentScene.setSlowThreshold(slowThreshold);
                long duplicateWindowTime = Optional.ofNullable(row.getString("fduplicate_window_time")).map(Long::parseLong).orElse(0L);
                concurrentScene.setDuplicateWindowTime(duplicateWindowTime);
                concurrentScene.setLimitEnable("1".equals(row.getString("flimit_enable")));
                concurrentScene.setCreated(DateUtils.parseDateTime(row.getString("fcreated"), "yyyy-MM-dd HH:mm:ss"));
                // A null fupdated leaves updated null instead of being parsed.
                concurrentScene.setUpdated(row.getString("fupdated") == null ? null : DateUtils.parseDateTime(row.getString("fupdated"), "yyyy-MM-dd HH:mm:ss"));
                // Rows put before a failing row stay in the map, so a partial load is possible.
                scenes.put(sceneCode, concurrentScene);
            }
            log.info("ConcurrentSceneManager init success, Loaded scene total = " + scenes.size());
        } catch (Exception e) {
            // Errors are only logged; the method never throws, and callers cannot tell a failed
            // load from an empty table.
            log.warn("ConcurrentSceneManager init error", e);
        }
    }
}
