/*
 * Mutable holder for one license property row, a key and a value bound to a license id, filled
 * through setters.
 */
package kd.bos.mc.license;

/**
 * 许可属性（t_mc_license_prop_entity 的一行：许可id、属性键、属性值）
 */
public class LicenseProperty {

    private long id;
    private String key;
    private String value;
    /**
     * The owning license's id is held as a string, while the row id is a long.
     */
    private String licenseID;

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public void setLicenseID(String licenseID) {
        this.licenseID = licenseID;
    }
}
