/*
 * Holds one concurrency-limit scene as mutable fields, set field by field and read through
 * getters. Several fields (fid, duplicateWindowTime, created, updated) have setters only, so code
 * outside this class cannot read them back. It is Serializable and can be cloned to take a copy of
 * the whole setting.
 */
package kd.bos.limiter.scene;

import java.io.Serializable;
import java.util.Date;

/**
 * Concurrency-limit scene, one row of T_MONITOR_RATELIMITER_SCENE or a temp-table scene.
 */
public class ConcurrentScene implements Serializable, Cloneable {

    private long fid;
    private String sceneName;
    private String sceneCode;
    /**
     * Compared against SceneType codes; only TEMPTABLE (1) is defined, so other values such as 0
     * are ordinary scenes.
     */
    private int sceneType;
    private int limitType;
    /**
     * Holds a Range code as an int: 0 for NODE, 1 for THREAD and 2 for CLUSTER.
     */
    private int range;
    private boolean tenantIsolation;
    /**
     * Maximum number of holders at the same time; a primitive, so 0 when unset.
     */
    private long concurrency;
    /**
     * Lock lifetime, kept as a plain number; the unit is not fixed by this class.
     */
    private long lockTimeout;
    private boolean timeoutKillSQL;
    private boolean singleUserLimit1;
    private long slowThreshold;
    /**
     * Write-only here: it has a setter and no getter.
     */
    private long duplicateWindowTime;
    private boolean limitEnable;
    /**
     * Date fields are mutable objects and are shared with any clone.
     */
    private Date created;
    private Date updated;

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public boolean isTenantIsolation() {
        return tenantIsolation;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    public long getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(long concurrency) {
        this.concurrency = concurrency;
    }

    public long getLockTimeout() {
        return lockTimeout;
    }

    public void setLockTimeout(long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public boolean isTimeoutKillSQL() {
        return timeoutKillSQL;
    }

    public void setTimeoutKillSQL(boolean timeoutKillSQL) {
        this.timeoutKillSQL = timeoutKillSQL;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }

    public void setSingleUserLimit1(boolean singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public long getSlowThreshold() {
        return slowThreshold;
    }

    public void setSlowThreshold(long slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public void setDuplicateWindowTime(long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }

    public boolean isLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Object.clone makes a shallow copy, so the copy and the original share the same Date objects.
     * It succeeds because the class implements Cloneable, so the declared
     * CloneNotSupportedException is not thrown for this class.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
