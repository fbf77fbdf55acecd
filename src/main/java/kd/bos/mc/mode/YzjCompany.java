/*
 * Serializable holder for one tenant's Yzj company settings: company name, eid, key file path,
 * url, org, web and account; no serialVersionUID is declared, so Java derives one from the class
 * shape, and changing the fields changes that id.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * @description 使用云之家字段
 */
public class YzjCompany implements Serializable {
    //云之家公司名称
    private String companyName;
    //云之家企业ID
    private String eid;
    //密钥文件路径
    private String keyFile;
    //地址
    private String yzjurl;
    //订阅云之家标识
    private String yzjOrg;
    //云之家网络
    private String yzjWeb;
    //发放云之家服务号账户
    private String yzjAccount;
    //云之家字段的租户ID
    private Long tenantId;

    public String getYzjWeb() {
        return yzjWeb;
    }

    public void setYzjWeb(String yzjWeb) {
        this.yzjWeb = yzjWeb;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Named yzjurl in lower case, unlike yzjWeb and yzjOrg here, so property-name binding must use
     * this exact spelling.
     */
    public String getYzjurl() {
        return yzjurl;
    }

    public void setYzjurl(String yzjurl) {
        this.yzjurl = yzjurl;
    }

    public String getYzjOrg() {
        return yzjOrg;
    }

    public void setYzjOrg(String yzjOrg) {
        this.yzjOrg = yzjOrg;
    }

    public String getYzjAccount() {
        return yzjAccount;
    }

    public void setYzjAccount(String yzjAccount) {
        this.yzjAccount = yzjAccount;
    }

    /**
     * Boxed Long, so an unassigned tenant reads as null.
     */
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
}
