package kd.bos.limiter.impl;

/**
 * Maximum and current concurrency of a temp-table lock; both 0 when unknown.
 */
public class LockInfo {

    private long maxConcurrency;
    private long nowConcurrency;

    public long getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(long maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public long getNowConcurrency() {
        return nowConcurrency;
    }

    public void setNowConcurrency(long nowConcurrency) {
        this.nowConcurrency = nowConcurrency;
    }
}
