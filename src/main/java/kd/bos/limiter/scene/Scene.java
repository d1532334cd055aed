/*
 * Holds one rate-limit scene as mutable fields, set field by field by the loader and read by the
 * limiters. Only code, limitEnable, range, limitType, algorithm, maxCount, windowTime and
 * windowTimeUnit have getters; the other fields are write-only in this class.
 */
package kd.bos.limiter.scene;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;

/**
 * Rate-limit scene, one row of t_cbs_limit_scene as SceneManager loads it.
 */
public class Scene {

    private long id;
    private String code;
    private String name;
    private boolean limitEnable;
    private boolean warnEnable;
    private double warnThreshold;
    /**
     * Range, limitType and algorithm come from enum lookups that return null for an unknown code,
     * so they can hold null.
     */
    private Range range;
    private LimitType limitType;
    private Algorithm algorithm;
    /**
     * The window limiters reject a request once the kept count is at least maxCount. With maxCount
     * 3, requests 1 to 3 pass and the 4th is refused in the same window; 0 refuses every request.
     */
    private long maxCount;
    private boolean async;
    private long maxSize;
    /**
     * The window length is windowTime in windowTimeUnit. ThreadCount.windowMillis converts it with
     * TimeUnit.toMillis, so 1 with MINUTES gives 60000 ms.
     */
    private long windowTime;
    /**
     * Must be set before a window limiter runs, since windowMillis calls toMillis on it.
     */
    private TimeUnit windowTimeUnit;
    /**
     * Separate from windowTimeUnit and write-only in this class.
     */
    private TimeUnit limitTimeUnit;
    private String description;
    private String includePackage;
    private String excludePackage;
    private Date created;
    private Date updated;

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public void setWarnEnable(boolean warnEnable) {
        this.warnEnable = warnEnable;
    }

    public void setWarnThreshold(double warnThreshold) {
        this.warnThreshold = warnThreshold;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public LimitType getLimitType() {
        return limitType;
    }

    public void setLimitType(LimitType limitType) {
        this.limitType = limitType;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getWindowTime() {
        return windowTime;
    }

    public void setWindowTime(long windowTime) {
        this.windowTime = windowTime;
    }

    public TimeUnit getWindowTimeUnit() {
        return windowTimeUnit;
    }

    public void setWindowTimeUnit(TimeUnit windowTimeUnit) {
        this.windowTimeUnit = windowTimeUnit;
    }

    public void setLimitTimeUnit(TimeUnit limitTimeUnit) {
        this.limitTimeUnit = limitTimeUnit;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIncludePackage(String includePackage) {
        this.includePackage = includePackage;
    }

    public void setExcludePackage(String excludePackage) {
        this.excludePackage = excludePackage;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
