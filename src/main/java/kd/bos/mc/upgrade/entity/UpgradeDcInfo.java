/*
 * Serializable bean for a data center that takes part in an upgrade: id, name, tenant and service
 * URL, each null until its setter runs.
 */
package kd.bos.mc.upgrade.entity;

import java.io.Serializable;

/**
 * 升级的数据中心信息
 */
public class UpgradeDcInfo implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1803649516375296411L;

    private String id;
    private String name;
    private String tenant;
    private String serviceUrl;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
