/*
 * Serializable holder for a tenant's enterprise details (tenant number, customer name and
 * identification number), with plain accessors and no validation.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;

/**
 * 租户企业信息
 */
public class TenantInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -2718283468790917504L;

    private String tenantNumber;
    private String customerName;
    private String identificationNumber;

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }
}
