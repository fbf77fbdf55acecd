/*
 * Stand-in for the host's kd.bos.context.RequestContext: the current request's tenant, account, user,
 * session and language, held per thread (create() makes a fresh one the current one).
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private String globalSessionId;
    private Lang lang = Lang.zh_CN;

    /** The current thread's context; an empty one is made if none was set. */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? create() : context;
    }

    public static RequestContext create() {
        RequestContext context = new RequestContext();
        CURRENT.set(context);
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** A detached copy, to carry this context into another thread. */
    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.tenantId = tenantId;
        copy.accountId = accountId;
        copy.userId = userId;
        copy.globalSessionId = globalSessionId;
        copy.lang = lang;
        return copy;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }
}
