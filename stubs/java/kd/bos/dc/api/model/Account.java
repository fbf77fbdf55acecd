/*
 * Stand-in for the host's kd.bos.dc.api.model.Account: a data-centre account of a tenant.
 */
package kd.bos.dc.api.model;

public class Account {

    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
