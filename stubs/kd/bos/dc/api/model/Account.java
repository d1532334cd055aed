package kd.bos.dc.api.model;

/**
 * Stand-in for the host platform's Account: an account and the tenant it belongs to.
 */
public class Account {

    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
