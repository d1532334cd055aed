package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's RequestContextInfo: the tenant and account of the current
 * RequestContext.
 */
public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        RequestContext context = RequestContext.get();
        return context == null ? new RequestContextInfo(null, null)
                : new RequestContextInfo(context.getTenantId(), context.getAccountId());
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
