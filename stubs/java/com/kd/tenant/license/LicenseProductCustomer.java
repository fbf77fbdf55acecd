/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseProductCustomer: the customer a
 * licence was issued to (tenant id tid, and the id the caller assigns).
 */
package com.kd.tenant.license;

public class LicenseProductCustomer {

    private final String tid;
    private String id;

    public LicenseProductCustomer(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }

    public void setId(String id) {
        this.id = id;
    }
}
