/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseV2Impl: a ICRM encrypted licence (JSON with data).
 * Holds the content; its readLicense() refuses like every licence here (see License).
 */
package com.kd.tenant.license;

public class LicenseV2Impl extends License {

    public LicenseV2Impl(String content) {
        super(content);
    }
}
