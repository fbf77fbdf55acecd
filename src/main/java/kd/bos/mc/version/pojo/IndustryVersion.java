/*
 * Serializable holder for one product's version record: product number and name are fixed at
 * construction, while version, ISV and update time are filled in afterwards through setters.
 */
package kd.bos.mc.version.pojo;

import java.io.Serializable;

/**
 * 数据中心产品（行业）版本，取自数据中心的 t_bas_industry_version
 */
public class IndustryVersion implements Serializable {

    private static final long serialVersionUID = -4216675530142779613L;

    private final String productNumber;
    private final String productName;
    private String version;
    private String isv;
    /**
     * Holds 0 until setUpdateTime is called.
     */
    private long updateTime;

    public IndustryVersion(String productNumber, String productName) {
        this.productNumber = productNumber;
        this.productName = productName;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
