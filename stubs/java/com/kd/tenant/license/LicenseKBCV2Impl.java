/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseKBCV2Impl: a KBC multi-licence file (content with a secretKey).
 * Holds the content; its readLicense() refuses like every licence here (see License).
 */
package com.kd.tenant.license;

public class LicenseKBCV2Impl extends License {

    public LicenseKBCV2Impl(String content) {
        super(content);
    }
}
