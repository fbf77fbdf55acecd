/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseProductInfo: one product of a KBC
 * multi-licence, passed on as it is (serialised to JSON by its getters).
 */
package com.kd.tenant.license;

public class LicenseProductInfo {

    private final String productCode;

    public LicenseProductInfo(String productCode) {
        this.productCode = productCode;
    }

    public String getProductCode() {
        return productCode;
    }
}
