/*
 * Stand-in for the host's kd.bos.tenant.TenantInfo: a tenant known to the host.
 */
package kd.bos.tenant;

public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
