/*
 * Stand-in for the licence library's com.kd.tenant.license.License: a licence file or one product
 * licence in it, with the fields the project reads. readLicense() always refuses: no licence
 * signature can be verified here, and nothing in this stand-in makes or accepts a key. Licences that
 * are already read (children, groups, dates) can only be supplied by a caller that fills the fields.
 */
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public abstract class License {

    public static final String REFUSED = "许可校验失败：无法验证许可签名";

    protected String content;
    protected String id;
    protected String oldSn;
    protected String cdKey;
    protected String filename;
    protected String source;
    protected String productTag;
    protected String productID;
    protected String productInstanceID;
    protected String industry;
    protected String softwareName;
    protected String softwareCode;
    protected String version;
    protected String productVersion;
    protected String licenseType;
    protected String sceneType;
    protected String marketLicType;
    protected int type;
    protected int realType;
    protected int regUsers;
    protected boolean trial;
    protected boolean showWatermark;
    protected Date licCreateDate;
    protected Date createDate;
    protected Date expireDate;
    protected Map<String, String> app;
    protected LicenseProductCustomer customer;
    protected List<LicenseProductInfo> productInfoList;
    protected List<ModuleLicenseInfo> moduleDetails = new ArrayList<>();
    protected List<JSONObject> features = new ArrayList<>();
    protected List<License> children = new ArrayList<>();
    protected License parent;

    protected License() {
    }

    protected License(String content) {
        this.content = content;
    }

    /**
     * 校验并解析许可内容：此处无法验证任何许可签名，总是拒绝
     */
    public void readLicense() throws Exception {
        throw new Exception(REFUSED);
    }

    public String getContent() { return content; }
    public String getId() { return id; }
    public String getOldSn() { return oldSn; }
    public String getCdKey() { return cdKey; }
    public void setCdKey(String cdKey) { this.cdKey = cdKey; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getSource() { return source; }
    public String getProductTag() { return productTag; }
    public String getProductID() { return productID; }
    public String getProductInstanceID() { return productInstanceID; }
    public String getIndustry() { return industry; }
    public String getSoftwareName() { return softwareName; }
    public String getSoftwareCode() { return softwareCode; }
    public String getVersion() { return version; }
    public String getProductVersion() { return productVersion; }
    public String getLicenseType() { return licenseType; }
    public String getSceneType() { return sceneType; }
    public String getMarketLicType() { return marketLicType; }
    public int getType() { return type; }
    public int getRealType() { return realType; }
    public int getRegUsers() { return regUsers; }
    public boolean isTrial() { return trial; }
    public boolean isShowWatermark() { return showWatermark; }
    public Date getLicCreateDate() { return licCreateDate; }
    public Date getCreateDate() { return createDate; }
    public Date getExpireDate() { return expireDate; }
    public Map<String, String> getApp() { return app; }
    public LicenseProductCustomer getCustomer() { return customer; }
    public List<LicenseProductInfo> getProductInfoList() { return productInfoList; }
    public List getModuleDetails() { return moduleDetails; }
    public List<JSONObject> getFeatures() { return features; }
    public List<License> getChildren() { return children; }
    public License getParent() { return parent; }
}
