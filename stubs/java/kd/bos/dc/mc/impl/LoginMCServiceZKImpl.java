/*
 * Stand-in for the host's kd.bos.dc.mc.impl.LoginMCServiceZKImpl (the host's tenant/account registry):
 * one tenant and one account, from the system properties "mc.tenantId" (default "mc") and
 * "mc.accountId" (default "1").
 */
package kd.bos.dc.mc.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class LoginMCServiceZKImpl {

    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        return Collections.singletonList(new TenantInfo(System.getProperty("mc.tenantId", "mc")));
    }

    public List<Account> getAllAccounts(String tenantId) {
        if (!tenantId.equals(System.getProperty("mc.tenantId", "mc"))) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Account(System.getProperty("mc.accountId", "1")));
    }
}
