/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseKBCImpl: a KBC licence (KBC licence converted to other products).
 * Holds the content; its readLicense() refuses like every licence here (see License).
 */
package com.kd.tenant.license;

public class LicenseKBCImpl extends License {

    public LicenseKBCImpl(String content) {
        super(content);
    }
}
