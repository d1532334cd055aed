package kd.bos.limiter.impl;

/**
 * Who holds one node concurrency permit.
 */
public class NodeCacheValue {

    private String userID;
    private String traceID;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }
}
