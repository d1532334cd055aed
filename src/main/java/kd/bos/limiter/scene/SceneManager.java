/*
 * Loads the limit scenes of every account in the current environment into ALL_SCENES, one map from
 * scene code to Scene per account ID, and getScene reads the map for the account of the current
 * request. For each account, load sets up a request context, reads license group numbers and IDs,
 * then reads limit scene rows and maps them to Scene objects. For license-type scenes, the maximum
 * count comes from a license service called through reflection with the group ID that matches the
 * scene code after the LICENCE_ prefix is removed. load must run before getScene can return
 * anything. An account with no loaded scenes gets no entry, and an existing entry is not cleared.
 */
package kd.bos.limiter.scene;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All scene management.
 */
public class SceneManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SceneManager.class);

    /**
     * Used to store multi-tenant limit scene data.
     * Map<accountId, Map<sceneCode, Scene>>
     */
    private static Map<String, Map<String, Scene>> ALL_SCENES = new ConcurrentHashMap<>();

    /**
     * Maximum number of limit scenes loaded per tenant
     */
    private static final int MAX_LOAD_COUNT = 500;

    /**
     * Maximum number of commercial substitute groups that can be loaded per tenant
     */
    private static final int MAX_LOAD_LIC = 10000;

    /**
     * The commercial substitution flow limiting scenario code starts with this prefix.
     */
    public static final String CODE_PREFIX = "LICENCE_";

    /**
     * Holds the context of the account being loaded; set at the start of each account's pass and
     * reset to null in finally.
     */
    private static RequestContext context = null;

    /**
     * load all scenes
     */
    public static void load() {
        // Loads license groups and limit scenes for every account in the current environment and
        // stores one scene map per account. If the account list cannot be read, the error is logged
        // and the method returns with nothing loaded.
        LOGGER.info("Limit scene load start...");
        List<Account> accounts;
        try {
            accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            LOGGER.error("An error was encountered when reading the accounts.", e);
            return;
        }
        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            try {
                context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                context.setTraceId(TraceIdUtil.getCurrentTraceIdString());
                // The map key is read back from the current RequestContext, not from the Account
                // object.
                String accountId = RequestContext.get().getAccountId();
                //Get the loaded substitute group
                String sql = "SELECT TOP 10000 fid, fnumber  FROM t_lic_group ORDER BY fid";
                //Save available substitute groups
                Map<String, Long> licGroups = new HashMap<>();
                // Builds group number to group ID; empty numbers are skipped, and with ORDER BY
                // fid a repeated number keeps the highest fid. A bad row is logged by message
                // only, and the loop continues.
                DB.query(DBRoute.base, sql, null, rs -> {
                    while (rs.next()) {
                        try {
                            String number = rs.getString("fnumber");
                            if (!StringUtils.isEmpty(number)) {
                                licGroups.put(number, rs.getLong("fid"));
                            }
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                        }
                    }
                    return null;
                });
                // The TOP 500 literal equals MAX_LOAD_COUNT, just as TOP 10000 above equals
                // MAX_LOAD_LIC; changing a constant does not change the SQL.
                sql = "SELECT TOP 500 fid, fcode, fname, flimit_enable, fwarn_enable, fwarn_threshold, frange, ftype, fis_async, falgorithm, fmax_count, fmax_size, fwindow_time, fwindow_time_unit, flimit_time, flimit_time_unit, fdescription, finclude_package, fexclude_package, fcreated, fupdated FROM t_cbs_limit_scene ORDER BY fid";
                Set<Scene> scenes = new HashSet<>();
                DB.query(DBRoute.base, sql, null, rs -> {
                    while (rs.next()) {
                        try {
                            Scene scene = new Scene();
                            scene.setId(rs.getLong("fid"));
                            scene.setCode(rs.getString("fcode"));
                            scene.setName(rs.getString("fname"));
                            // Only the exact string "0" disables; null or any other value enables
                            // the flag.
                            scene.setLimitEnable(!"0".equals(rs.getString("flimit_enable")));
                            scene.setWarnEnable(!"0".equals(rs.getString("fwarn_enable")));
                            int threshold = rs.getInt("fwarn_threshold");
                            if (threshold > 0) {
                                // A percentage becomes a ratio: 80 gives 0.8. A threshold of 0 or
                                // below leaves the Scene default.
                                scene.setWarnThreshold(threshold / 100d);
                            }
                            // A null or empty range keeps the Scene default.
                            String range = rs.getString("frange");
                            if (!StringUtils.isEmpty(range)) {
                                scene.setRange(Range.getRange(range));
                            }
                            scene.setLimitType(LimitType.getLimitType(rs.getString("ftype")));
                            scene.setAlgorithm(Algorithm.getAlgorithm(rs.getString("falgorithm")));
                            if (scene.getLimitType() == LimitType.LICENSE) {
                                // For example, code LICENCE_HR is looked up as HR. If no group has
                                // that number, get returns null and unboxing throws, so the catch
                                // below drops this scene only.
                                long groupId = licGroups.get(convertCode(scene.getCode())).longValue();
                                // The service class is loaded by name at run time, and
                                // getTotalNumber is called on a new instance with the boxed group
                                // ID; its result is cast to Integer.
                                Class<?> clz = Class.forName("kd.bos.license.service.LicenseServiceImpl");
                                Method m = clz.getMethod("getTotalNumber", Object.class);
                                scene.setMaxCount(((Integer) m.invoke(clz.newInstance(), groupId)).intValue());
                            } else {
                                scene.setMaxCount(rs.getLong("fmax_count"));
                            }
                            scene.setAsync(!"0".equals(rs.getString("fis_async")));
                            scene.setMaxSize(rs.getLong("fmax_size"));
                            scene.setWindowTime(rs.getLong("fwindow_time"));
                            String windowTimeUnit = rs.getString("fwindow_time_unit");
                            if (!StringUtils.isEmpty(windowTimeUnit)) {
                                // An unit code other than 0 to 3 makes getTimeUnit throw, which
                                // drops this scene through the catch below.
                                scene.setWindowTimeUnit(getTimeUnit(windowTimeUnit));
                            }
                            String limitTimeUnit = rs.getString("flimit_time_unit");
                            if (!StringUtils.isEmpty(limitTimeUnit)) {
                                scene.setLimitTimeUnit(getTimeUnit(limitTimeUnit));
                            }
                            String description = rs.getString("fdescription");
                            if (!StringUtils.isEmpty(description)) {
                                scene.setDescription(description);
                            }
                            String includePackage = rs.getString("finclude_package");
                            if (!StringUtils.isEmpty(includePackage)) {
                                scene.setIncludePackage(includePackage);
                            }
                            String excludePackage = rs.getString("fexclude_package");
                            if (!StringUtils.isEmpty(excludePackage)) {
                                scene.setExcludePackage(excludePackage);
                            }
                            scene.setCreated(rs.getDate("fcreated"));
                            scene.setUpdated(rs.getDate("fupdated"));
                            scenes.add(scene);
                        } catch (Exception e) {
                            LOGGER.error("An error was encountered when a CapacityScene was added.", e);
                        }
                    }
                    return null;
                });
                // When no scene loaded, nothing is put, so a map from an earlier load stays in
                // place for this account.
                if (scenes.size() > 0) {
                    Map<String, Scene> sceneMap = new HashMap<>(16);
                    for (Scene scene : scenes) {
                        // If two scenes share a code, the one iterated last wins, and HashSet
                        // iteration order is not defined.
                        sceneMap.put(scene.getCode(), scene);
                    }
                    ALL_SCENES.put(accountId, sceneMap);
                }
            } catch (Exception e) {
                LOGGER.error("An error was encountered when loading scenes.", e);
                // This return only ends the lambda for the current account; forEach goes on with
                // the next account.
                return;
            } finally {
                context = null;
            }
        });
        LOGGER.info("Limit scene load end.");
    }

    public static Scene getScene(String code) {
        // Scenes are looked up by the current thread's account, so a call without a RequestContext
        // set for the right account finds nothing or the wrong map.
        Map<String, Scene> map = ALL_SCENES.get(RequestContext.get().getAccountId());
        if (map == null) return null;
        return map.get(code);
    }

    /**
     * Get corresponding time units
     *
     * @param code 0 = seconds, 1 = minutes, 2 = hours, 3 = days
     * @return {@link TimeUnit}
     */
    private static TimeUnit getTimeUnit(String code) {
        TimeUnit ret;
        switch (code) {
            case "0":
                ret = TimeUnit.SECONDS;
                break;
            case "1":
                ret = TimeUnit.MINUTES;
                break;
            case "2":
                ret = TimeUnit.HOURS;
                break;
            case "3":
                ret = TimeUnit.DAYS;
                break;
            default:
                // An unknown code throws rather than falling back to a default unit; load relies
                // on this to reject the whole row.
                throw new RuntimeException("TimeUnit not supported, code = " + code);
        }
        return ret;
    }


    /**
     * Strips CODE_PREFIX once, so LICENCE_HR becomes HR; codes without the prefix come back
     * unchanged.
     */
    private static String convertCode(String code) {
        if (code.startsWith(CODE_PREFIX)) {
            code = code.substring(CODE_PREFIX.length());
        }
        return code;
    }
}
