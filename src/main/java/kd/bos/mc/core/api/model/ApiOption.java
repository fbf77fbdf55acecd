/*
 * Holds a data center's id, number and name together with its owning tenant, and reaches the
 * environment's microservice URL through that tenant. The tenant's number is exposed as its alias.
 * paramsCheck checks the URL and alias before the option is used. Every method that goes through
 * the tenant requires it to be non-null.
 */
package kd.bos.mc.core.api.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.core.env.DataCenter;
import kd.bos.mc.core.env.Environment;
import kd.bos.mc.core.env.Tenant;
import kd.bos.util.StringUtils;

public class ApiOption implements DataCenter {


    private final long id;

    private final String number;

    private final String name;

    private final Tenant tenant;


    public ApiOption(long id, String number, String name, Tenant tenant) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.tenant = tenant;
    }


    public Environment environment() {
        return tenant().environment();
    }

    @Override
    public Tenant tenant() {
        return tenant;
    }


    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    public String mserviceUrl() {
        return tenant.environment().mserviceUrl();
    }

    public String tenantAlias() {
        return tenant.getNumber();
    }

    /**
     * Throws IllegalArgumentException with a localized message when StringUtils.isEmpty reports
     * the microservice URL or tenant alias as empty.
     */
    public void paramsCheck() {
        if (StringUtils.isEmpty(mserviceUrl()) ||
                StringUtils.isEmpty(tenantAlias()) ||
                StringUtils.isEmpty(String.valueOf(getId()))) {
            throw new IllegalArgumentException(ResManager.loadKDString("存在参数为空", "ApiOption_0", "bos-mc-core"));
        }
    }

    @Override
    public String toString() {
        // Calls tenantAlias and mserviceUrl, so printing this option also dereferences the tenant
        // and its environment.
        return "ApiOption{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", tenantAlias='" + tenantAlias() + '\'' +
                ", mserviceUrl='" + mserviceUrl() + '\'' +
                '}';
    }

}
