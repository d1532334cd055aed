/*
 * Holds one temp-table limit setting: the counting type, the concurrency, the lock timeout and
 * tenant isolation, filled through setters and read back unchanged by the getters.
 */
package kd.bos.limiter.impl;

import kd.bos.limiter.constant.TmpTableLimitType;

/**
 * One temp-table limit that TmpTableLimiter.init registers as a cluster scene.
 */
public class TmpTableInitConfig {

    private TmpTableLimitType tmpTableLimitType;
    /**
     * A primitive, so it reads 0 until set; no default or range check is applied here.
     */
    private long concurrency;
    private long lockTimeout;
    /**
     * Stays false unless it is set, so limits are not split by tenant by default.
     */
    private boolean tenantIsolation;

    public TmpTableLimitType getTmpTableLimitType() {
        return tmpTableLimitType;
    }

    public void setTmpTableLimitType(TmpTableLimitType tmpTableLimitType) {
        this.tmpTableLimitType = tmpTableLimitType;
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

    public boolean isTenantIsolation() {
        return tenantIsolation;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }
}
