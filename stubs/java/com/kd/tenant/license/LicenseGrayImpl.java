/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseGrayImpl: a grayscale-feature
 * licence (content from the grayscale licence API). Its readLicense() refuses like every licence here.
 */
package com.kd.tenant.license;

public class LicenseGrayImpl extends License {

    public LicenseGrayImpl(String content) {
        super(content);
    }

    public void setProductTag(String productTag) {
        this.productTag = productTag;
    }
}
