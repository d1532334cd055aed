/*
 * Plain bean for one temp-table monitor record, holding the store key, database info, action and
 * tenant id. Each field is set and read through its accessors, with no checks.
 */
package kd.bos.limiter.impl.pojo;

/**
 * One temp-table monitor record, stored as JSON in the monitor hash under its store key.
 */
public class TmpTableInstance {

    private String key;
    private String dbInfo;
    private String action;
    /**
     * Null until set; no default tenant is filled in.
     */
    private String tenantId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(String dbInfo) {
        this.dbInfo = dbInfo;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
