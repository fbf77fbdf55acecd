/*
 * Links a user's web login in the current account to a server session through the login cache. The
 * constructor builds a cache key, login() stores the current global session id under it, and
 * logoff() reads that id back to remove the session. logoff() depends on an id stored earlier
 * under the same key.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.session.SessionManager;

/**
 * 账号登入登出会话管理
 * 
 * <pre>
 *  Web为例
 *  登出：按缓存中的sessionId删除服务端的session   调用 logoff()
 *  登入：调用login()，把当前全局sessionId放到缓存中 属性名+ cachekey 对应的value.
 * 
 * </pre>
 * 
 */
public class SessionHelper {
    // 缓存中sessionId的键
    private final String cacheKey;
    private final String sessionKeyType;

    public SessionHelper(long userId) {
        String userIdStr = String.valueOf(userId);
        // The account id is read from the request context here, so the key stays tied to the
        // account active at construction.
        this.cacheKey = getCachkeyByClient(userIdStr, RequestContext.get().getAccountId(), LoginClientEnum.WEB);
        this.sessionKeyType = getSessionKeyType();

    }

    
    /**
     * 按缓存中的sessionId删除服务端的会话
     */
    public void logoff() {
        String sessionId = CacheLoginData.getAttribute(sessionKeyType, cacheKey);
        SessionManager.removeSession(sessionId);
    }


    /**
     * 将当前全局sessionId写入缓存
     */
    public void login() {
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        CacheLoginData.setAttribute(sessionKeyType, cacheKey, globalSessionId);
    }
    
    
    private String getSessionKeyType() {
        return "";
    }

    /**
     * Returns null if userId or clientEnum is null. The key is the cluster name, then the account
     * id, "_", the user id, "_" and the client enum's string form.
     */
    private String getCachkeyByClient(String userId, String accountId, LoginClientEnum clientEnum) {
        String sessionId = null;
        if (clientEnum != null && userId != null) {
            sessionId = Instance.getClusterName() + accountId + "_" + userId + "_" + clientEnum;
        }
        return sessionId;
    }
}
