/*
 * Serializable bean describing one product version, with its number, name, region, ISV, version
 * text, display name, format and last update time; the accessors are plain, with no validation or
 * defaults.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;

/**
 * 产品版本明细
 */
public class VersionDetail implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 5712620985340416123L;

    private String productNumber;
    private String productName;
    private String region;
    private String isv;
    /**
     * Dotted version text such as "6.0.1", which Tools.compareVersion can order.
     */
    private String version;
    private String displayName;
    /**
     * Held as a primitive long, so an unset value reads as 0 rather than null.
     */
    private long lastUpdateTime;
    private String format;

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
