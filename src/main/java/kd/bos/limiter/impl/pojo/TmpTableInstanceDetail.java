/*
 * Bean describing who holds one concurrency lock: form, user, app, thread, trace, client type and
 * a timestamp. Each field is set and read through its accessors, with no validation.
 */
package kd.bos.limiter.impl.pojo;

/**
 * One held concurrency lock, stored as JSON in the scene's Redis hash.
 */
public class TmpTableInstanceDetail {

    private String formID;
    private String formName;
    private String userID;
    private String appID;
    /**
     * threadID and timestamp are primitives, so an unset value reads as 0 rather than null, unlike
     * the string fields.
     */
    private long threadID;
    /**
     * Null until set.
     */
    private String traceID;
    private String clientType;
    private long timestamp;

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
