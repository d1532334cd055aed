/*
 * Bean for the four parts of a concurrent ID: scene code, business code, tenant ID and unique ID.
 * It is filled through its setters and does no parsing of its own.
 */
package kd.bos.limiter.scene;

/**
 * The parts of a concurrent ID, as AbstractLimiter.decode reads them.
 */
public class ConcurrentInstance {

    private String sceneCode;
    private String bizCode;
    /**
     * Null when the ID carries no tenant or the setter was not called.
     */
    private String tenantID;
    private String uniqueID;

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }
}
